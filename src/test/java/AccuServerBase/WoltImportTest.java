/*
 * Checks that Wolt orders reach the server core, both by a handler polling the tests' own HTTPS
 * Wolt API and by a notice broadcast through RunningServer.hub. The start method builds that HTTPS
 * server only while port is still zero, so later tests reuse it. Each test sets what the server
 * answers through the static answers table and reads the requests it got from the static requests
 * queue. The example method turns a shipped order file into one line of JSON with a chosen number
 * and status, and each test uses its own order numbers so its orders can be found by id.
 */
package AccuServerBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import DataHandlers.WoltDataHandler;
import POSDataObjects.LineItem;
import POSDataObjects.Order;
import POSDataObjects.Tender;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.Test;

public class WoltImportTest {
    ServerCore core;
    // The tests' Wolt API: the answer for each path, and each request as "path?query key-header".
    static Hashtable<String, String> answers = new Hashtable<>();
    static BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * Zero until the first start builds the HTTPS server, then that server's port, which the
     * handlers' Url and the notices' resource_url name.
     */
    static int port;

    @Before
    public void start() throws Exception {
        core = RunningServer.core();
        if (port == 0) {
            char[] password = RunningServer.PASSWORD.toCharArray();
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // The keystore server.jks in RunningServer.folder is opened with
            // RunningServer.PASSWORD, and the same password unlocks its key.
            keyStore.load(new FileInputStream(new File(RunningServer.folder, "server.jks")), password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source make JSSE use its defaults.
            sslContext.init(keyManagers.getKeyManagers(), null, null);
            // Port 0 lets the system choose a free port, read back after start.
            HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server.createContext("/v2/", exchange -> {
                // The recorded line is the URI with its query, a space, then the Authorization and
                // WOLT-API-KEY values with nothing between them; a missing header prints as null,
                // so a Bearer token alone ends in "Bearer t-1null" and a key alone in "nullkey-9".
                requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization")
                        + exchange.getRequestHeaders().getFirst("WOLT-API-KEY"));
                // Answers are keyed by path alone, so the query never changes them; a path with no
                // answer set gets "null" and a newline.
                String answer = answers.get(exchange.getRequestURI().getPath()) + "\n";
                // The length is counted in UTF-8 bytes before writing, so the client gets a fixed
                // Content-Length although the body comes in pieces.
                exchange.sendResponseHeaders(200, answer.getBytes("UTF-8").length);
                // Line by line, each a moment after the last, as a slow network hands it on.
                for (String part : answer.split("(?<=\n)")) {
                    // The lookbehind splits after each newline and keeps it, so the parts add up
                    // to the length sent; "A,\nB]}\n" gives two parts, with a 200 ms pause after
                    // each.
                    exchange.getResponseBody().write(part.getBytes("UTF-8"));
                    exchange.getResponseBody().flush();
                    LockSupport.parkNanos(200000000L);
                }
                exchange.close();
            });
            server.start();
            port = server.getAddress().getPort();
        }
    }

    // A shipped example order, made one of today's with the given number and status.
    static String example(String file, String number, String status) throws Exception {
        // Each newline and the blanks around it are dropped, then order_number's digits, every
        // "production" string and created_at are replaced; the order_number pattern needs exactly
        // one blank after the colon.
        return new String(Files.readAllBytes(new File("stubs/" + file).toPath()), "UTF-8").replaceAll("\\s*\n\\s*", "")
                .replaceAll("\"order_number\": \"\\d+\"", "\"order_number\": \"" + number + "\"")
                .replace("\"production\"", "\"" + status + "\"")
                .replaceAll("\"created_at\": \"[^\"]+\"", "\"created_at\": \"" + Instant.now() + "\"");
    }

    /**
     * Gives "FRIES 2.0 x 4.5" for an item FRIES, quantity 2 and price 4.5; the tests join several
     * with "|" in lineItems order.
     */
    static String line(Order order, int index) {
        LineItem line = (LineItem) order.lineItems.get(index);
        return line.itemId + " " + line.quantity + " x " + line.price;
    }

    // A Wolt handler that polls the tests' Wolt API with the token.
    WoltDataHandler polling(String token) {
        WoltDataHandler handler = new WoltDataHandler();
        Hashtable parameters = new Hashtable();
        // Uses the port set in start, so start must have run before a handler is made.
        parameters.put("Url", "https://localhost:" + port + "/v2/purchases");
        parameters.put("Token", token);
        handler.initialize(core, parameters);
        return handler;
    }

    @Test
    public void pollingImportsNewOrdersOnceAndRejectsThemWhenWoltDoes() throws Exception {
        WoltDataHandler handler = polling("t-1");
        // Once initialize has run, the core is expected to hold a Wolt user, tender code WL, a
        // Wolt till and the items UndefinedChoice and Delivery.
        assertNotNull(core.getUser("Wolt"));
        assertNotNull(core.getTenderCode("WL"));
        assertNotNull(core.getTillByName("Wolt"));
        assertNotNull(core.getItemByCode("UndefinedChoice"));
        assertNotNull(core.getItemByCode("Delivery"));
        String order = example("purchases/w-1002.json", "2002", "production");
        // The ",\n" between the two purchases makes the answer two lines, so it arrives in two
        // parts.
        answers.put("/v2/purchases", "{\"purchases\":[" + order + ",\n" + example("purchases/w-1002.json", "2003", "rejected") + "]}");

        handler.getOpenOrders();
        String request = RunningServer.next(requests, "/v2/purchases");
        // The first poll asks by start_time for the four statuses.
        assertTrue(request, request.contains("start_time=") && request.contains("&statuses=production,ready,delivered,rejected"));
        assertTrue(request.endsWith("Bearer t-1null"));
        Order imported = (Order) core.getOrdersByOrderId("Wolt 2002").get(0);
        assertEquals("Invoiced", imported.status);
        assertEquals("Ville", imported.customer.code);
        assertEquals("FRIES 2.0 x 4.5|CHEESE 2.0 x 1.0|COLA 1.0 x 3.5", line(imported, 0) + "|" + line(imported, 1) + "|"
                + line(imported, 2));
        // One tender for the sum of the lines: 2 x 4.5 + 2 x 1.0 + 3.5 = 14.5.
        assertEquals(14.5, ((Tender) imported.tenderings.get(0)).amount, 0.001);
        // An order that is already rejected when first seen is not imported.
        assertTrue(core.getOrdersByOrderId("Wolt 2003").isEmpty());
        RunningServer.eventually(() -> core.getLogFile("Transaction"), "<OrderId>Wolt 2002</OrderId>");

        // The second poll asks by last_modified_at and must not import 2002 a second time.
        handler.getOpenOrders();
        assertTrue(RunningServer.next(requests, "/v2/purchases").contains("?last_modified_at="));
        assertEquals(1, core.getOrdersByOrderId("Wolt 2002").size());

        // The same order now refunded turns the imported one to Rejected.
        answers.put("/v2/purchases", "{\"purchases\":[" + order.replace("\"production\"", "\"refunded\"") + "]}");
        handler.getOpenOrders();
        assertEquals("Rejected", ((Order) core.getOrdersByOrderId("Wolt 2002").get(0)).status);
    }

    /**
     * Order 2004 with an empty consumer name comes first; a later poll must still handle the
     * refund of 2005, and 2004 must stay a single order.
     */
    @Test
    public void anImportedOrderWithoutAConsumerNameDoesNotStopTheNextPoll() throws Exception {
        WoltDataHandler handler = polling("t-2");
        // Relies on the shipped file naming its consumer "Ville".
        String unnamed = example("purchases/w-1002.json", "2004", "production").replace("\"Ville\"", "\"\"");
        String named = example("purchases/w-1002.json", "2005", "production");
        answers.put("/v2/purchases", "{\"purchases\":[" + unnamed + "," + named + "]}");
        handler.getOpenOrders();
        assertEquals(1, core.getOrdersByOrderId("Wolt 2004").size());

        answers.put("/v2/purchases", "{\"purchases\":[" + unnamed + "," + named.replace("\"production\"", "\"refunded\"") + "]}");
        handler.getOpenOrders();
        assertEquals(1, core.getOrdersByOrderId("Wolt 2004").size());
        assertEquals(1, core.getOrdersByOrderId("Wolt 2005").size());
        assertEquals("Rejected", ((Order) core.getOrdersByOrderId("Wolt 2005").get(0)).status);
    }

    /**
     * No handler is made here; the order comes from a hub notice whose WoltId is expected back as
     * the WOLT-API-KEY header.
     */
    @Test
    public void aNoticeFromTheHubImportsTheOrderItNames() throws Exception {
        answers.put("/v2/orders/w-1001", example("orders/w-1001.json", "3001", "production"));
        // The resource_url has no /v2, yet the fetch is awaited on /v2/orders/w-1001, the only
        // context the server serves.
        RunningServer.hub.broadcast("<Request>WoltOrderNotice</Request><WoltId>key-9</WoltId><Data>{\"order\":"
                + "{\"id\":\"w-1001\",\"resource_url\":\"https://localhost:" + port + "/orders/w-1001\"}}</Data>");

        // Only the key is sent here, so Authorization shows as null.
        assertTrue(RunningServer.next(requests, "/v2/orders/w-1001").endsWith("nullkey-9"));
        RunningServer.eventually(() -> core.getLogFile("Debug"), "Wolt 3001 Completed Processing.");
        Order imported = (Order) core.getOrdersByOrderId("Wolt 3001").get(0);
        assertEquals("Invoiced", imported.status);
        assertTrue(imported.delivery);
        // The total and tender add up as 2 x 12.9 + 2 x 1.0 + 3.5 + 4.5 - 3.0 = 32.8.
        assertEquals("BURGER 2.0 x 12.9|CHEESE 2.0 x 1.0|COLA 1.0 x 3.5|Undefined 1.0 x 4.5|DISC 1.0 x -3.0",
                line(imported, 0) + "|" + line(imported, 1) + "|" + line(imported, 2) + "|" + line(imported, 3) + "|"
                + line(imported, 4));
        assertEquals("WL", ((Tender) imported.tenderings.get(0)).code);
        assertEquals(32.8, ((Tender) imported.tenderings.get(0)).amount, 0.001);
        assertEquals(32.8, imported.total, 0.001);
        // The imported order is expected as the last one sent to the Kitchen display.
        Vector kitchen = core.getRemoteDisplayOrders("Kitchen");
        assertTrue(((POSDataObjects.DisplayOrder) kitchen.lastElement()).toXml().contains("<OrderId>Wolt 3001</OrderId>"));
    }

    @Test
    public void oldApiWithoutATokenClosesTheHandler() {
        WoltDataHandler handler = new WoltDataHandler();
        Hashtable parameters = new Hashtable();
        // UseOldApi is set but no Token is given.
        parameters.put("UseOldApi", "true");
        handler.initialize(core, parameters);
        // Such a handler must not become the core's online orders handler.
        assertNotSame(handler, core.onlineOrdersHandler);
    }
}
