// Stand-in for the Wolt merchant API, which can't be had here.
// An HTTPS server on a local port (41443, or the first argument) with the server's keystore server.jks, that
// serves the order JSON files of a folder (orders, or the second argument), each answer one line of JSON:
//   GET /v2/orders/{id}  the file {id}.json
//   GET /v2/purchases    {"purchases":[...]} of the files whose order_status is in statuses and whose created_at
//                        lies between start_time and end_time, or, given last_modified_at, of the files changed since
// It answers 401 without a WOLT-API-KEY or Authorization header. Run it with ./start.sh wolt.

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Arrays;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class WoltApi {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 41443;
        File folder = new File(args.length > 1 ? args[1] : "orders");
        char[] password = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(new FileInputStream("server.jks"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/v2/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            String body;
            try {
                // Only the presence of either header is checked, so any value is accepted as a
                // key; the Wolt API checks the key itself and refuses one it does not accept.
                if (exchange.getRequestHeaders().getFirst("WOLT-API-KEY") == null
                        && exchange.getRequestHeaders().getFirst("Authorization") == null) {
                    status = 401;
                    body = "{\"error\":\"unauthorized\"}";
                } else if (path.startsWith("/v2/orders/")) {
                    File order = new File(folder, path.substring("/v2/orders/".length()) + ".json");
                    if (order.isFile()) {
                        body = read(order).toString();
                    } else {
                        status = 404;
                        body = "{\"error\":\"order not found\"}";
                    }
                } else {
                    body = purchases(folder, exchange.getRequestURI().getQuery()).toString();
                }
            } catch (Exception e) {
                status = 400;
                body = new JSONObject().put("error", e.toString()).toString();
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
            byte[] answer = (body + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Wolt API stand-in on https://localhost:" + port + " serving " + folder.getAbsolutePath());
    }

    static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    static JSONObject purchases(File folder, String query) throws Exception {
        Hashtable parameters = new Hashtable();
        for (String parameter : (query == null ? "" : query).split("&")) {
            String[] pair = parameter.split("=", 2);
            if (pair.length == 2) {
                parameters.put(pair[0], pair[1]);
            }
        }
        String lastModified = (String) parameters.get("last_modified_at");
        JSONArray purchases = new JSONArray();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
        Arrays.sort(files);
        for (File file : files) {
            JSONObject order = read(file);
            if (lastModified != null) {
                if (file.lastModified() < Instant.parse(lastModified).toEpochMilli()) {
                    continue;
                }
            } else {
                Instant created = Instant.parse(order.getString("created_at"));
                if (!Arrays.asList(((String) parameters.get("statuses")).split(",")).contains(order.getString("order_status"))
                        || created.isBefore(Instant.parse((String) parameters.get("start_time")))
                        || created.isAfter(Instant.parse((String) parameters.get("end_time")))) {
                    continue;
                }
            }
            purchases.put(order);
        }
        return new JSONObject().put("purchases", purchases);
    }
}
