/*
 * Stand-in for the outside servers the app calls, which can't be had here: the channel feed and
 * its logos, the stream catalog, the streams themselves, the on-air status (onoff.php) and the
 * viewer counter (counting.php). It serves by path whatever host a request names, so a run points
 * the app's fixed hosts at it with the JVM's http.proxyHost and http.proxyPort.
 * Files come from the data folder; a broadcast is on air while that folder holds a folder of its
 * name. Run it by itself with: java stubs/server/StubServer.java [port] [data folder]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    private final HttpServer server;
    private final Path data;
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();

    public StubServer(Path data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/onoff.php", exchange -> {
            String broadcast = broadcast(exchange);
            boolean onAir = !broadcast.isEmpty() && Files.isDirectory(data.resolve(broadcast));
            answer(exchange, 200, (onAir ? "video" : "off").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/dchat/chatfiles/counting.php", exchange ->
                answer(exchange, 200, String.valueOf(counts.merge(broadcast(exchange), 1, Integer::sum)).getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = data.resolve(exchange.getRequestURI().getPath().substring(1));
        if (Files.isRegularFile(file)) {
            answer(exchange, 200, Files.readAllBytes(file));
        } else {
            answer(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String broadcast(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        return query != null && query.startsWith("broadcast=") ? query.substring("broadcast=".length()) : "";
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(Paths.get(args.length > 1 ? args[1] : "stubs/data"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server on port " + stub.port());
    }
}
