/*
 * Remote control screen that talks to a robot server over one TCP socket. onCreate calls preStart,
 * which loads the saved address, port and key, then either connects through startApp or shows the
 * config page. Saving the config runs preStart again. A background thread opens the socket, sends
 * the key and reads lines that end at a carriage return, handing each to the UI thread through the
 * static handler. The handler shows the connection status or passes event lines to manageEvents,
 * and the button handlers write commands to the same stream only while connected is true.
 */
package com.DORDAVIK.TuxDroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Connection and streams are static so the background reader and the UI share them; each line
 * received reaches the UI thread in its own Message.
 */
public class TuxDroidControlerActivity extends Activity {
    
    //Default settings for server
    private static String IPADDR = "";    
    /**
     * Zero means no usable port was loaded, and preStart then shows the config page instead of
     * connecting.
     */
    private static int PORT = 0;
    private static String UKEY = "";
    /**
     * A new socket, writer and reader are created for each connection attempt. They are static so
     * the background thread, the handler and the button handlers all reach the current ones.
     */
    private static Socket socket = null;
    private static PrintWriter out = null;
    private static BufferedReader in = null;
    /**
     * Status label of the main layout, set in startApp before any thread can post to the handler.
     */
    private static TextView tv = null;
    
    // need handler for callbacks to the UI thread
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message carries one received line, or one of two status tokens posted by the
            // background thread.
            String message = (String) msg.obj;
            // Blank lines, such as the empty content posted when two carriage returns arrive in a
            // row, change nothing on screen.
            if(!message.trim().equalsIgnoreCase("")){
            	if(message.equalsIgnoreCase("connect_to_server")){
            		tv.setText("Impossible de se connecter :(");
            	}else if(message.equalsIgnoreCase("is_connected")){
            		tv.setText("Connecter au server :)");
            	}else{
                    manageEvents(message);
            	}
            }
        }
    };

    private static SharedPreferences settings = null;
    private static boolean inConfigPage = false;
    private static boolean connected = false;
    
    /**
     * Events
     */
    private static void onHeadButton(){
    	tv.setText("Appuie sur la tête");
    }
    
    private static void onLeftButton(){
    	tv.setText("Appuie bouton gauche");
    }
    
    private static void onRightButton(){
    	tv.setText("Appuie bouton droit");
    }
    
    private static void onChargerPlugged(){
    	tv.setText("Chargeur brancher");
    }

    private static void onChargerUnPlugged(){
    	tv.setText("Chargeur débrancher");
    }

    private static void onDongleConnected(){
    	tv.setText("Dongle connecter");
    }

    private static void onDongleDisConnected(){
    	tv.setText("Dongle déconnecter");
    }
    
    private static void onRemoteButton(String button){
    	tv.setText("Télécommande: "+ button);
    	
    }
    
    /**
     * Socket common part
     */
    private static String getServerResponse(){
    	String content = "";
    	try {
    		while(true){
		    	int x = in.read();
		    	if(x == -1){ break; }
		    	if(x == 13){ return content;}
		    	if( x > 1 ){ content+=(char)x; }
    		}
		} catch (IOException e1) {
		}
    	return "";
    }
    
    private static void manageEvents(String message){
        // Lines have the form tag:value. For example, "#TUXBUTTON:LEFT" splits into "#TUXBUTTON"
        // and "LEFT" and calls onLeftButton, while "#TUXREMOTE:X" shows X as the remote key.
        if(message.startsWith("#TUXBUTTON") || message.startsWith("#TUXREMOTE")){
        	String[] sp = message.split(":");
        	if(sp[0].equalsIgnoreCase("#TUXBUTTON")){
            	if(sp[1].equalsIgnoreCase("LEFT")){
            		onLeftButton();
            	}

            	if(sp[1].equalsIgnoreCase("RIGHT")){
            		onRightButton();
            	}            	

            	if(sp[1].equalsIgnoreCase("HEAD")){
            		onHeadButton();
            	}
        	}

        	if(sp[0].equalsIgnoreCase("#TUXREMOTE")){
            	onRemoteButton(sp[1]);
        	}
        }
        
        if(message.startsWith("#TUXDROIDSERVER")){
        	// Once the server confirms the key sent at connect time, the app replies with its id
        	// command.
        	if(message.split(":")[1].equalsIgnoreCase("VALIDEDKEY")){
        		out.println("tux_setid(YOUR_APP_ID)");          
        	}
        }
        
        if(message.startsWith("#TUXCHARGER")){
        	String[] sp = message.split(":");

        	if(sp[1].equalsIgnoreCase("PLUGGED")){
        		onChargerPlugged();
        	}

        	if(sp[1].equalsIgnoreCase("UNPLUGGED")){
        		onChargerUnPlugged();
        	}
        }
        
        if(message.startsWith("#TUXDONGLE")){
        	String[] sp = message.split(":");

        	if(sp[1].equalsIgnoreCase("CONNECTED")){
        		onDongleConnected();
        	}

        	if(sp[1].equalsIgnoreCase("DISCONNECTED")){
        		onDongleDisConnected();
        	}
        }        
    }
    
    /**
     * Form onClick events
     */
    public void onBlinkBtnClick(View v) {
        // Every command handler writes only while connected. The writer was built with autoflush,
        // so each println goes out at once.
        if(connected) out.println("Tux_Leds(both,blink,6,10)");
    }

    public void onTTSBtnClick(View v) {
    	if(connected){
			AlertDialog.Builder dDialog = new AlertDialog.Builder(this);
            final EditText input = new EditText(this);
			dDialog.setTitle("TextToSpeech (TTS)");
			dDialog.setMessage("Entrez la phrase que Tux doit dire:");
			dDialog.setView(input);
		
			dDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
	                // Commas become dots so the spoken text adds no separators to the
	                // comma-separated argument list, e.g. "Bonjour, Tux" is sent as "Bonjour.
	                // Tux".
	                String str = input.getText().toString().replace(",", ".");
					out.println("Tux_TTS(\""+str+"\",mb-fr1,50,115,1,1)");               
				}
			});
		
            dDialog.show();
		}
    }
    
    public void onBtnUpWings(View v) {
  	 	if(connected) out.println("Tux_Flippers(Up)");
    }

    public void onBtnDownWings(View v) {
    	if(connected) out.println("Tux_Flippers(Down)");
    }
    
    public void onBtnCloseEyes(View v) {
    	if(connected) out.println("Tux_Close(Eyes)");
    }

    public void onBtnOpenEyes(View v) {
    	if(connected) out.println("Tux_Open(Eyes)");
    }
    
    public void onBtnOpenMouth(View v) {
    	if(connected) out.println("Tux_Open(Mouth)");
    }

    public void onBtnCloseMouth(View v) {
    	if(connected) out.println("Tux_Close(Mouth)");
    }
    
    public void onBtnRotateLeft(View v) {
    	if(connected){
			AlertDialog.Builder dDialog = new AlertDialog.Builder(this);
            final EditText input = new EditText(this);
            // The number of quarter turns is sent exactly as typed: entering 4 sends
            // "Tux_Rotate(left,4)".
            input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			dDialog.setTitle("Rotation gauche");
			dDialog.setMessage("Nombre de quart de tour à effectuer:");
			dDialog.setView(input);
		
			dDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					out.println("Tux_Rotate(left,"+input.getText().toString()+")");               
				}
			});
		
            dDialog.show();
		}
    }

    public void onBtnRotateRight(View v) {
    	if(connected){
			AlertDialog.Builder dDialog = new AlertDialog.Builder(this);
            final EditText input = new EditText(this);
            input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			dDialog.setTitle("Rotation droite");
			dDialog.setMessage("Nombre de quart de tour à effectuer:");
			dDialog.setView(input);
		
			dDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					out.println("Tux_Rotate(right,"+input.getText().toString()+")");               
				}
			});
		
            dDialog.show();
		}
    }
	
    //Manage button: volume up opens the config page
     @Override  
     public boolean onKeyDown(int keyCode, KeyEvent event) {  
     
         if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ){
        	 dspConfigPage();
         }
        // The super result is still returned, so volume up also keeps its default handling after
        // the config page opens.
        return super.onKeyDown(keyCode, event);
     }

     public void onConfigBtnClick(View v) {
     	// Shows the config layout without filling in saved values, unlike dspConfigPage.
     	setContentView(R.layout.configlayout);
     }
     
     public void onCfgSaveBtnClick(View v) {
     // save the config and then launch the homescreen
     	SharedPreferences.Editor editor = settings.edit();
     	EditText iptxt = findViewById(R.id.editText1);
     	EditText porttxt = findViewById(R.id.editText2);
     	EditText keytxt = findViewById(R.id.ed3);
     	
     	editor.putString("IPADDR", iptxt.getText().toString());
     	editor.putString("PORT", porttxt.getText().toString());
     	editor.putString("UKEY", keytxt.getText().toString());
     	
     	// Commit the edits!
     	editor.commit();

     	// preStart rereads what was just committed. It connects only if address, key and port are
     	// all usable, and otherwise shows the config page again.
     	inConfigPage = false;
     	
     	preStart();
     }

     
    private void loadConfig() {
     	// Restore preferences
     	settings = getSharedPreferences("TDSTDCA", MODE_PRIVATE);
     	IPADDR = settings.getString("IPADDR", "");
     	try{
     		// A missing port falls back to 9595. A value that fails to parse leaves PORT as it
     		// was, which is 0 on first launch, so preStart sends the user to the config page.
     		PORT = Integer.parseInt(settings.getString("PORT", "9595"));
         }catch(Exception e){}
     	UKEY = settings.getString("UKEY", "");
     }
    
    private void startApp(){
    	setContentView(R.layout.main);
    	// tv must be set before the thread starts, because the handler writes to it for every
    	// message.
    	tv = findViewById(R.id.srvMsg);
    	loadConfig();
        tv.setText("Tentative de connexion...");
        // A connection still open is closed first, which ends its thread.
        try { if(socket != null) socket.close(); } catch (IOException e) {}
        in = null;
        
     	Thread background = new Thread(new Runnable() {
     		public void run() {
     			// This thread reads its own stream only; in moves on to the next connection.
     			BufferedReader reader = null;
     			try {
     				// The socket is opened on this thread; if it fails, connected stays false and
     				// the code falls through to the final status message.
     				socket = new Socket(IPADDR, PORT); 
     				out = new PrintWriter(socket.getOutputStream(), true); 
     				in = reader = new BufferedReader(new InputStreamReader(socket.getInputStream())); 

     				handler.sendMessage(handler.obtainMessage(0, "is_connected"));
     				connected = true;
     				// The key goes out first; the server's "#TUXDROIDSERVER:VALIDEDKEY" reply
     				// triggers the id command in manageEvents.
     				out.println("tux_key("+ UKEY +")");
     			} catch (IOException | IllegalArgumentException e1) {
     				connected = false;
     			}   			
     			  			
    			String content = "";
     			if(connected){
     				try {
     					while(true){
		    		    	int x = reader.read();
		    		    	// End of stream: the server closed the connection.
		    		    	if(x == -1) break;
		    		    	// A carriage return ends a line. The line feed after it is 10, so the
		    		    	// check below drops it: "#TUXDONGLE:CONNECTED\r\n" posts exactly
		    		    	// "#TUXDONGLE:CONNECTED".
		    		    	if(x == 13){ 
		    		    		handler.sendMessage(handler.obtainMessage(0, content));
		    		    		// Clear the buffer so the next line starts empty.
		    		    		content = "";
							}
	
		    		    	// Only printable characters above 31 are kept, so control bytes never
		    		    	// reach the handler.
		    		    	if( x > 31 ){
		    		    		content+=(char)x; 
		    		    	}
						}	
					} catch (IOException e1) {
						// keep reading after a read error, dropping the partial line, until end of
						// stream or a second error
						content = "";
						while(true){
     	     	        	try { 						
				    	    	int x = reader.read();
				    	    	if(x == -1) break;
				    		   	if(x == 13){ 
				        			handler.sendMessage(handler.obtainMessage(0, content));
				        			content = "";
				    			}
				    	    	
				    	    	if( x > 31){ 
				    	    		content+=(char)x; 
		    		    		}
		    		    			
     	     	        	}catch (IOException e2) {
     	     	        		break;
     	 					}
     	     	        }
     				}

     			}
     	     	
     			// Reached when the socket could not be opened or the connection ended; a thread
     			// whose connection a newer one replaced ends without a word.
     			if(reader != in) return;
     			// Only the thread that owns the current reader clears connected and reports the
     			// failure, so an older connection cannot override a newer one.
     			connected = false;
    			handler.sendMessage(handler.obtainMessage(0, "connect_to_server"));
     		}//End run()
     	});
     	background.start();
    }
    
    private void dspConfigPage(){
    	inConfigPage = true;

    	setContentView(R.layout.configlayout);

    	EditText iptxt = findViewById(R.id.editText1);
    	EditText porttxt = findViewById(R.id.editText2);
    	EditText keytxt = findViewById(R.id.ed3);
    	settings = getSharedPreferences("TDSTDCA", MODE_PRIVATE);
    	// Empty defaults here mean a field with no saved value keeps whatever text the layout
    	// gives it.
    	String _IP = settings.getString("IPADDR", ""); 
    	String _PORT = settings.getString("PORT", ""); 
    	String _KEY = settings.getString("UKEY", "");

    	if(!_IP.equalsIgnoreCase("")) iptxt.setText(_IP);
    	if(!_PORT.equalsIgnoreCase("")) porttxt.setText(_PORT);
    	if(!_KEY.equalsIgnoreCase("")) keytxt.setText(_KEY);
    }
    
    private void preStart(){
    	loadConfig();
    	// All three settings must be present. An address with port 0 or an empty key goes to the
    	// config page instead of a connection attempt.
    	if(!IPADDR.equalsIgnoreCase("") && !UKEY.equalsIgnoreCase("") && PORT != 0){
        	startApp();
    	}else{
    		dspConfigPage();
    	}
    }
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Permits every operation on the UI thread on releases after Gingerbread; the click
    	// handlers rely on this because they write to the socket from it.
    	if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		}
    	
        super.onCreate(savedInstanceState);
    	
    	preStart();
    }
}
