/*
 * Runs TuxDroidControlerActivity under Robolectric as a user would: it is started from its
 * launcher intent and driven through its real views, dialogs and key events. Each test talks to
 * its own TuxDroidServer or plain ServerSocket on a free loopback port. Robolectric runs posted
 * main-looper work only when the test idles the looper. For that reason, click, next, awaitStatus
 * and answerDialog all idle, so the app's replies and status changes happen before the test
 * asserts. connect is the shared path to a connected activity: launch, saveSettings, then wait for
 * the key line, the status and the app id line, in that order.
 */
package com.DORDAVIK.TuxDroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.TuxDroidServer;

/**
 * The app as a user runs it: started from its launcher intent, driven through its real views and
 * dialogs, against the stand-in server in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class TuxDroidControlerActivityTest {
    /**
     * The same key is given to every TuxDroidServer here, so the stub answers it as valid.
     */
    private static final String KEY = "cle42";
    /**
     * Same order as the commands array in moveButtonsSendTheirCommands, which pairs them by index.
     */
    private static final int[] MOVE_BUTTONS = {R.id.btnOpenEyes, R.id.btnCloseEyes, R.id.btnBlinkEyes,
            R.id.btnOpenMouth, R.id.btnCloseMouth, R.id.btnFlippersUp, R.id.btnFlippersDown};

    private Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // Starting from the package's launch intent gives the activity the intent the launcher
        // would give it.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume, and each call makes a new
        // instance that reads the saved preferences again.
        return Robolectric.buildActivity(TuxDroidControlerActivity.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        // Idling after the click lets any work the click posted run before the caller's next
        // check.
        activity.findViewById(id).performClick();
        idle();
    }

    /** The next line the app sent, running the UI thread while it waits. */
    private static String next(TuxDroidServer server) throws InterruptedException {
        // 250 rounds of 20 ms bound the wait at about 5 s. Returning null then makes the caller's
        // assertEquals fail with a mismatch instead of hanging.
        for (int i = 0; i < 250; i++) {
            idle();
            String line = server.received.poll(20, TimeUnit.MILLISECONDS);
            if (line != null) return line;
        }
        return null;
    }

    private static void awaitStatus(Activity activity, String text) throws InterruptedException {
        TextView status = activity.findViewById(R.id.srvMsg);
        // contentEquals compares the CharSequence as it stands. After about 5 s the loop gives up,
        // and the assertEquals below then reports the text actually shown.
        for (int i = 0; i < 250 && !text.contentEquals(status.getText()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(text, status.getText().toString());
    }

    private static void pressVolumeUp(Activity activity) {
        // Only the key-down event is sent. The tests rely on it alone to bring back the config
        // page.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    }

    /** Fills in the config page for 127.0.0.1 at PORT and saves it. */
    private static void saveSettings(Activity activity, int port) {
        // editText1 holds the address, editText2 the port and ed3 the key.
        type(activity, R.id.editText1, "127.0.0.1");
        type(activity, R.id.editText2, String.valueOf(port));
        type(activity, R.id.ed3, KEY);
        click(activity, R.id.cfgSaveBtn);
    }

    /**
     * Saves the settings for SERVER on a fresh start. The server answers the key at once, and the
     * UI thread runs only once that answer is in too, so both lines must reach it.
     */
    private Activity connect(TuxDroidServer server) throws InterruptedException {
        Activity activity = launch();
        saveSettings(activity, server.port());
        // Polled without idling, because the key line is sent before the UI thread gets its turn.
        assertEquals("tux_key(" + KEY + ")", server.received.poll(5, TimeUnit.SECONDS));
        // Gives the stub's validation reply time to arrive before awaitStatus starts idling the
        // looper.
        Thread.sleep(200);
        awaitStatus(activity, "Connecter au server :)");
        // The app id line comes only after the connected status.
        // connectSendsTheKeyThenTheAppIdOnce checks that nothing follows it.
        assertEquals("tux_setid(YOUR_APP_ID)", next(server));
        return activity;
    }

    private static void answerDialog(String text) {
        // The latest shown dialog is taken. Its view must be a bare EditText, or the cast fails.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        // Clicking the positive button and then idling runs the dialog's handler, which sends the
        // command.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void startShowsTheConfigPageUntilAllSettingsAreSaved() throws Exception {
        Activity activity = launch();
        // Which layout is showing is told by which id can be found: cfgSaveBtn exists only on the
        // config page, srvMsg only on the control page.
        assertNotNull(activity.findViewById(R.id.cfgSaveBtn));
        assertNull(activity.findViewById(R.id.srvMsg));

        TuxDroidServer server = new TuxDroidServer(0, KEY);
        // commit() writes synchronously, so the next launch reads all three values.
        activity.getSharedPreferences("TDSTDCA", Context.MODE_PRIVATE).edit().putString("IPADDR", "127.0.0.1")
                .putString("PORT", String.valueOf(server.port())).putString("UKEY", KEY).commit();
        // With address, port and key all saved, a fresh start skips the config page and connects
        // at once.
        Activity restarted = launch();
        assertNotNull(restarted.findViewById(R.id.srvMsg));
        assertEquals("tux_key(" + KEY + ")", next(server));
        assertEquals("tux_setid(YOUR_APP_ID)", next(server));
    }

    @Test
    public void volumeUpAndConfigButtonOpenTheConfigPage() throws Exception {
        TuxDroidServer server = new TuxDroidServer(0, KEY);
        Activity activity = connect(server);
        click(activity, R.id.Button01);
        assertNotNull(activity.findViewById(R.id.cfgSaveBtn));

        pressVolumeUp(activity);
        assertEquals("127.0.0.1", ((EditText) activity.findViewById(R.id.editText1)).getText().toString());
        assertEquals(String.valueOf(server.port()), ((EditText) activity.findViewById(R.id.editText2)).getText().toString());
        assertEquals(KEY, ((EditText) activity.findViewById(R.id.ed3)).getText().toString());
    }

    @Test
    public void saveStoresTheSettingsAndAnEmptyFieldKeepsTheConfigPage() throws Exception {
        Activity activity = launch();
        type(activity, R.id.editText1, "127.0.0.1");
        // The key field stays empty, so saving must leave the config page in place.
        type(activity, R.id.editText2, "9595");
        click(activity, R.id.cfgSaveBtn);
        assertNotNull(activity.findViewById(R.id.cfgSaveBtn));

        TuxDroidServer server = new TuxDroidServer(0, KEY);
        saveSettings(activity, server.port());
        assertNotNull(activity.findViewById(R.id.srvMsg));
        assertEquals("tux_key(" + KEY + ")", next(server));
        assertEquals("tux_setid(YOUR_APP_ID)", next(server));
        // The port and key typed on the page are what get stored under TDSTDCA.
        assertEquals(String.valueOf(server.port()),
                activity.getSharedPreferences("TDSTDCA", Context.MODE_PRIVATE).getString("PORT", null));
        assertEquals(KEY, activity.getSharedPreferences("TDSTDCA", Context.MODE_PRIVATE).getString("UKEY", null));
    }

    @Test
    public void connectSendsTheKeyThenTheAppIdOnce() throws Exception {
        TuxDroidServer server = new TuxDroidServer(0, KEY);
        connect(server);
        idle();
        // Waiting 200 ms and getting nothing shows the key and app id were each sent once.
        assertNull(server.received.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void anUnreachableServerIsShownAndNothingIsSent() throws Exception {
        TuxDroidServer server = new TuxDroidServer(0, KEY);
        Activity activity = connect(server);
        int free;
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // connecting there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            free = socket.getLocalPort();
        }
        pressVolumeUp(activity);
        saveSettings(activity, free);
        awaitStatus(activity, "Impossible de se connecter :(");
        pressVolumeUp(activity);
        // 70000 is above the highest TCP port, 65535, so this attempt fails on the port itself
        // rather than on a refused connection.
        saveSettings(activity, 70000);
        awaitStatus(activity, "Impossible de se connecter :(");

        // After a failed connect, the move buttons must send nothing, and TTS and rotate must open
        // no dialog.
        for (int id : MOVE_BUTTONS) {
            click(activity, id);
        }
        click(activity, R.id.btnTTS);
        click(activity, R.id.btnRotateLeft);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Nothing reaches the first server either, so the old link carries no command after the
        // failed saves.
        assertNull(server.received.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void savingAgainEndsTheOldLinkAndALinkTheServerEndsIsShown() throws Exception {
        Activity activity = launch();
        // Plain sockets are used so the test decides when each link ends and what it receives.
        try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(0)) {
            saveSettings(activity, first.getLocalPort());
            Socket old = first.accept();
            // The status shows connected even though this socket never answers the key.
            awaitStatus(activity, "Connecter au server :)");
            // The second server takes the key, then ends the link: first at end of stream, then by reset.
            for (boolean reset : new boolean[] {false, true}) {
                pressVolumeUp(activity);
                saveSettings(activity, second.getLocalPort());
                Socket link = second.accept();
                // Reading the key line first makes the close come after the app has sent it.
                new BufferedReader(new InputStreamReader(link.getInputStream())).readLine();
                // With linger on and a zero timeout, close sends a reset instead of an orderly end
                // of stream.
                link.setSoLinger(reset, 0);
                link.close();
                awaitStatus(activity, "Impossible de se connecter :(");
            }
            // The timeout turns a link the app never closed into a SocketTimeoutException instead
            // of a hang.
            old.setSoTimeout(5000);
            old.getInputStream().readAllBytes(); // ends once the app has closed the first link
        }
    }

    @Test
    public void moveButtonsSendTheirCommands() throws Exception {
        TuxDroidServer server = new TuxDroidServer(0, KEY);
        Activity activity = connect(server);
        String[] commands = {"Tux_Open(Eyes)", "Tux_Close(Eyes)", "Tux_Leds(both,blink,6,10)", "Tux_Open(Mouth)",
                "Tux_Close(Mouth)", "Tux_Flippers(Up)", "Tux_Flippers(Down)"};
        for (int i = 0; i < MOVE_BUTTONS.length; i++) {
            click(activity, MOVE_BUTTONS[i]);
            // Each click must produce exactly its own line, in button order.
            assertEquals(commands[i], next(server));
        }
    }

    @Test
    public void speakSendsTheTextWithCommasMadePeriods() throws Exception {
        TuxDroidServer server = new TuxDroidServer(0, KEY);
        Activity activity = connect(server);
        click(activity, R.id.btnTTS);
        answerDialog("Bonjour, Tux, ça va");
        // Commas become periods, and the text is quoted, followed by fixed parameters.
        assertEquals("Tux_TTS(\"Bonjour. Tux. ça va\",mb-fr1,50,115,1,1)", next(server));
    }

    @Test
    public void rotateSendsTheCountTyped() throws Exception {
        TuxDroidServer server = new TuxDroidServer(0, KEY);
        Activity activity = connect(server);
        click(activity, R.id.btnRotateLeft);
        answerDialog("3");
        // The typed count is sent unchanged, and the direction comes from the button clicked.
        assertEquals("Tux_Rotate(left,3)", next(server));
        click(activity, R.id.btnRotateRight);
        answerDialog("2");
        assertEquals("Tux_Rotate(right,2)", next(server));
    }

    @Test
    public void robotEventsShowTheirText() throws Exception {
        TuxDroidServer server = new TuxDroidServer(0, KEY);
        Activity activity = connect(server);
        String[][] events = {{"#TUXBUTTON:HEAD", "Appuie sur la tête"}, {"#TUXBUTTON:LEFT", "Appuie bouton gauche"},
                {"#TUXBUTTON:RIGHT", "Appuie bouton droit"}, {"#TUXREMOTE:K_OK", "Télécommande: K_OK"},
                {"#TUXCHARGER:PLUGGED", "Chargeur brancher"}, {"#TUXCHARGER:UNPLUGGED", "Chargeur débrancher"},
                {"#TUXDONGLE:CONNECTED", "Dongle connecter"}, {"#TUXDONGLE:DISCONNECTED", "Dongle déconnecter"}};
        for (String[] event : events) {
            // The stub writes to the last app that connected. Each status is awaited before the
            // next event, so every text is checked on its own.
            server.send(event[0]);
            awaitStatus(activity, event[1]);
        }
    }
}
