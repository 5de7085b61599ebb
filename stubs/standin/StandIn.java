package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game's servers, which are not rebuilt: one HTTP server on 127.0.0.1 that
 * answers the code's plain-http hosts by name, path and "query" parameter. start() points the JVM
 * at it with the http.proxyHost / http.proxyPort settings (the one setting for every stand-in) and
 * sets taldetor.serverUrl, the API server's address, to a plain-http address that the same proxy
 * carries.
 */
public final class StandIn {

    private static final Map<String, HttpHandler> routes = new ConcurrentHashMap<String, HttpHandler>();
    private static HttpServer server;

    private StandIn() {
    }

    /** Starts the stand-in once per process and returns its port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    dispatch(exchange);
                }
            });
            server.start();
            // The servers it stands in for:
            ContestServer.register();
            ApiServer.register();
            ApiSocialActions.register();
            ApiScoreActions.register();
            GalleryServer.register();
            ConfigServer.register();
            PromoServer.register();
            ReferrerServer.register();
        }
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("taldetor.serverUrl", "http://api.example/api/index.php");
        return port;
    }

    /**
     * Answers requests for host + path (e.g. "service.example/api/index.php"), or only those whose
     * "query" parameter is the given one when the key ends in "?query=NAME".
     */
    public static void route(String key, HttpHandler handler) {
        routes.put(key, handler);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.indexOf(':') > 0) host = host.substring(0, host.indexOf(':'));
        String key = host + exchange.getRequestURI().getPath();
        String query = params(exchange.getRequestURI().getRawQuery()).get("query");
        HttpHandler handler = query == null ? null : routes.get(key + "?query=" + query);
        if (handler == null) handler = routes.get(key);
        try {
            if (handler == null) {
                reply(exchange, 404, "not found");
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    /** The parameters of a query string or a form body. */
    public static Map<String, String> params(String raw) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
