/*
 * core() runs the start in a fixed order: keystores, trust store properties, hub, settings,
 * server, then a first connection to prove the server is listening. Later calls return the same
 * core. next and eventually are the waits every test uses, each giving up after about ten seconds,
 * and Client is how tests reach the server's WebSocket port.
 */
package AccuServerBase;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;

// The server as the start makes it, once for all tests: in a temporary working folder with its own keystores,
// the repo's settings.xml, and a hub played by the tests on a local port.
public class RunningServer {
    /**
     * One password serves the key store, the key and the trust store.
     */
    static final String PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
    static ServerCore core;
    static Hub hub;
    static File folder;
    static String settings;

    /**
     * Synchronized and cached in the static field, so test classes call it in any order and share
     * one server and one setup.
     */
    public static synchronized ServerCore core() throws Exception {
        if (core != null) {
            return core;
        }
        // Read relative to the process's starting folder before user.dir changes, and kept so
        // OrderRulesTest can load the same settings.
        settings = new String(Files.readAllBytes(new File("settings.xml").toPath()), "UTF-8");
        folder = Files.createTempDirectory("backend").toFile();
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-keystore", "server.jks", "-storetype", "JKS", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "server", "-keystore", "server.jks", "-storepass", PASSWORD, "-file", "server.cer");
        // The exported certificate goes into a trust store that the javax.net.ssl properties below
        // hand to the test clients.
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", "server.cer", "-keystore", "serverTrustStore.jks",
                "-storetype", "JKS", "-storepass", PASSWORD);
        // From here the server reads settings.xml and writes AccuServerLogs in this folder.
        System.setProperty("user.dir", folder.getPath());
        System.setProperty("javax.net.ssl.trustStore", new File(folder, "serverTrustStore.jks").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);

        // Binding port 0 makes the system pick a free port, which is read and released for the hub
        // to use.
        ServerSocket socket = new ServerSocket(0);
        int hubPort = socket.getLocalPort();
        socket.close();
        hub = new Hub(hubPort);
        hub.start();
        // Gives the hub time to start listening before the server tries to reach it.
        Thread.sleep(500);
        Files.write(new File(folder, "settings.xml").toPath(), settings.replace("ws://localhost:41001", "ws://localhost:" + hubPort)
                .getBytes("UTF-8"));
        core = new ServerCore();
        core.start();
        // Waits up to 50 × 200 ms = 10 s for both parts the tests use to exist.
        for (int i = 0; i < 50 && (core.webSocketHost == null || core.onlineOrdersHandler == null); i++) {
            Thread.sleep(200);
        }
        // Opening and closing a client at /Startup returns only once the WebSocket server accepts
        // connections, since the Client constructor retries until it connects.
        new Client("/Startup").close();
        return core;
    }

    static void keytool(String... arguments) throws Exception {
        String[] command = new String[arguments.length + 1];
        command[0] = "keytool";
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        // Runs in the working folder so the keystore files land there, and waits for each step
        // because the next one reads its output.
        new ProcessBuilder(command).directory(folder).inheritIO().start().waitFor();
    }

    // The next message of the queue that holds the text, within ten seconds.
    static String next(BlockingQueue<String> messages, String text) throws InterruptedException {
        // One deadline bounds the whole search; each poll waits only for the time left.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            String message = messages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            // Messages that do not hold the text are taken off the queue and dropped.
            if (message != null && message.contains(text)) {
                return message;
            }
        }
        // Fails with the text that was sought; the return after it is never reached.
        assertNotNull("no message with " + text, null);
        return null;
    }

    // The text that read gives once it holds the expected text, within ten seconds.
    static String eventually(Callable<String> read, String expected) throws Exception {
        String text = read.call();
        // Up to 100 more reads, 100 ms apart, for about ten seconds.
        for (int i = 0; i < 100 && !text.contains(expected); i++) {
            Thread.sleep(100);
            text = read.call();
        }
        // On failure, the assertion message is the last text read.
        assertTrue(text, text.contains(expected));
        return text;
    }

    // The tests' part of the store hub: the host link's far end.
    static class Hub extends WebSocketServer {
        /**
         * Every message the server sends the hub, in arrival order.
         */
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        Hub(int port) {
            // Bound to localhost only, on the port core() found free.
            super(new InetSocketAddress("localhost", port));
        }

        public void onOpen(WebSocket connection, ClientHandshake handshake) {
        }

        public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        }

        public void onMessage(WebSocket connection, String message) {
            messages.add(message);
        }

        public void onError(WebSocket connection, Exception exception) {
        }

        public void onStart() {
        }
    }

    // A client of the WebSocket server on port 41000, connected as the path names.
    static class Client extends WebSocketClient {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        Client(String path) throws Exception {
            // Port 41000 is the server's own WebSocket port, reached over TLS with the trust store
            // set in core().
            super(new URI("wss://localhost:41000" + path));
            boolean open = connectBlocking(10, TimeUnit.SECONDS);
            // If the first 10 s attempt fails, it tries again up to 50 times with 200 ms pauses.
            for (int i = 0; i < 50 && !open; i++) {
                Thread.sleep(200);
                open = reconnectBlocking();
            }
            assertTrue("no connection to the WebSocket server", open);
        }

        /**
         * Replies are matched by their Request element, which names the reply rather than the
         * Action sent.
         */
        String ask(String message, String reply) throws InterruptedException {
            send(message);
            return next(messages, "<Request>" + reply + "</Request>");
        }

        public void onOpen(ServerHandshake handshake) {
        }

        public void onMessage(String message) {
            messages.add(message);
        }

        public void onClose(int code, String reason, boolean remote) {
        }

        public void onError(Exception exception) {
        }
    }
}
