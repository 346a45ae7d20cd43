// Stand-in for the cloud store hub (the code's hub.storelink.example), which can't be had here.
// A WebSocket server on a local port (41001, or the first argument) that the settings' HostAddress names:
// it prints each message that the server sends it, and sends each line typed on its standard input to the
// server as one message. Run it with ./start.sh hub before the server.

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class StoreHub extends WebSocketServer {

    public StoreHub(int port) {
        super(new InetSocketAddress("localhost", port));
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        System.out.println("Server connected from " + connection.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        System.out.println("Server disconnected " + reason);
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        System.out.println(message);
    }

    @Override
    public void onError(WebSocket connection, Exception exception) {
        System.out.println("Error: " + exception);
    }

    @Override
    public void onStart() {
        System.out.println("Store hub stand-in listening on port " + getPort());
    }

    public static void main(String[] args) throws Exception {
        StoreHub hub = new StoreHub(args.length > 0 ? Integer.parseInt(args[0]) : 41001);
        hub.setReuseAddr(true);
        hub.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (!line.isEmpty()) {
                hub.broadcast(line);
            }
        }
        hub.stop();
    }
}
