/*
 * Stand-in for the offers server (http://offers-server.example) and the conversion tracker
 * (http://tracker.example:8080/ConversionTracker/), which are not rebuilt here. One small HTTP
 * server on a free loopback port, reached through the JVM's http.proxyHost/http.proxyPort, so
 * the library keeps its own addresses. It serves stubs/data/offers.json and the images beside it,
 * and keeps the conversion tracker's store events.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

    private static StandInServer instance;

    private final HttpServer server;
    private final List<URI> requests = Collections.synchronizedList(new ArrayList<URI>());
    /** Source bundle id of each store event, by "trackingId targetBundleId". */
    private final Map<String, String> storeEvents = new ConcurrentHashMap<String, String>();
    private volatile int offersFailuresToServe = 0;

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /**
     * Starts the server once and points the JVM's HTTP proxy at it; clears what it has recorded.
     */
    public static synchronized StandInServer start() throws IOException {
        if (instance == null) {
            instance = new StandInServer();
        }
        System.setProperty("http.proxyHost", instance.server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(instance.server.getAddress().getPort()));
        instance.requests.clear();
        instance.storeEvents.clear();
        instance.offersFailuresToServe = 0;
        return instance;
    }

    /** The absolute URIs asked for since the last start(). */
    public List<URI> requests() {
        synchronized (requests) {
            return new ArrayList<URI>(requests);
        }
    }

    /** The next count requests for the offers are answered with HTTP 500. */
    public void failOffersRequests(int count) {
        offersFailuresToServe = count;
    }

    private void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(uri);
        String host = String.valueOf(uri.getHost());
        String path = uri.getPath();
        Map<String, String> query = parseQuery(uri.getRawQuery());

        if (host.equals("offers-server.example") && path.equals("/offers")) {
            if (offersFailuresToServe > 0) {
                offersFailuresToServe--;
                send(exchange, 500, "text/plain", "Stand-in failure".getBytes("UTF-8"));
            } else {
                send(exchange, 200, "application/json", resource("offers.json"));
            }
        } else if (host.equals("offers-server.example") && path.startsWith("/images/")) {
            byte[] image = resource(path.substring(1));
            send(exchange, image != null ? 200 : 404, "image/png", image);
        } else if (host.equals("tracker.example") && path.endsWith("/conversionTracker/storeEvent")) {
            storeEvents.put(query.get("trackingId") + " " + query.get("targetBundleId"), query.get("sourceBundleId"));
            send(exchange, 200, "text/plain", "OK".getBytes("UTF-8"));
        } else if (host.equals("tracker.example") && path.endsWith("/conversionTracker/startEvent")) {
            String sourceId = storeEvents.get(query.get("trackingId") + " " + query.get("targetBundleId"));
            byte[] body = (sourceId == null) ? null
                    : new ObjectMapper().writeValueAsBytes(Collections.singletonMap("sourceId", sourceId));
            send(exchange, sourceId != null ? 200 : 404, "application/json", body);
        } else {
            send(exchange, 404, "text/plain", null);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] resource(String name) throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("/stubs/" + name);
        if (in == null) {
            return null;
        }
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}
