/*
 * Stand-in for the PTZ relay, which commands the cameras: it only accepts the app's command lines
 * ("ip,19861,camNo,type,arg[,arg]") on 127.0.0.1 and prints each one.
 * Run: java stubs/ptz-relay/ptzrelay/PtzRelay.java [port (19861)]
 */
package ptzrelay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class PtzRelay {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 19861;
        start(port, System.out::println);
        System.out.println("PTZ relay stand-in on 127.0.0.1:" + port);
    }

    /** Accepts connections until the socket is closed, handing every line to sink. */
    public static ServerSocket start(int port, Consumer<String> sink) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) sink.accept(line);
                } catch (IOException e) {
                    // closed
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server;
    }
}
