/*
 * Stand-in for the Tux Droid server, the program beside the robot's USB dongle that the app talks
 * to over TCP; the robot and its server can't be had here. It listens on the loopback address,
 * prints each line an app sends, answers tux_key(KEY) with #TUXDROIDSERVER:VALIDEDKEY (any other
 * key with #TUXDROIDSERVER:BADKEY), and sends each line typed on its standard input to the app as
 * an event. Every line it sends ends with CR LF.
 *
 * By hand: java stubs/TuxDroidServer.java PORT KEY
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TuxDroidServer {
    /** Each line an app has sent, in order. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final ServerSocket server;
    private final String key;
    private PrintWriter app;

    /** Listens at PORT (0 for any free port) and serves each app that connects. */
    public TuxDroidServer(int port, String key) throws IOException {
        this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        this.key = key;
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    Thread reader = new Thread(() -> serve(socket));
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (IOException e) {
                // the server socket is gone
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            synchronized (this) {
                app = new PrintWriter(socket.getOutputStream());
            }
            for (String line; (line = in.readLine()) != null; ) {
                System.out.println(line);
                received.add(line);
                if (line.startsWith("tux_key(")) {
                    send(line.equals("tux_key(" + key + ")") ? "#TUXDROIDSERVER:VALIDEDKEY" : "#TUXDROIDSERVER:BADKEY");
                }
            }
        } catch (IOException e) {
            System.out.println("connection lost: " + e.getMessage());
        }
    }

    /** Sends LINE to the app that connected last, if one has. */
    public synchronized void send(String line) {
        if (app == null) return;
        app.print(line + "\r\n");
        app.flush();
    }

    public static void main(String[] args) throws IOException {
        TuxDroidServer server = new TuxDroidServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("listening on 127.0.0.1:" + server.port());
        BufferedReader events = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = events.readLine()) != null; ) {
            server.send(line);
        }
    }
}
