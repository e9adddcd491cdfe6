/*
 * Stand-in for the reverse-geocoding (geo lookup) server, which can't be had here. On 127.0.0.1 it
 * answers GET /geo?lat=<degrees>&lon=<degrees> with {"id": ..., "name": ...}: the place is the
 * 0.01-degree cell that holds the position, named by its coordinates; it knows no real places.
 * A position off the globe gets 400. The start command and the tests start it and point the
 * setting "geo_server" at it.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GeoServer {
    private final HttpServer server;

    private GeoServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/geo", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            double lat, lon;
            try {
                lat = Double.parseDouble(query.get("lat"));
                lon = Double.parseDouble(query.get("lon"));
            } catch (RuntimeException e) {
                lat = lon = Double.NaN;
            }
            byte[] body;
            int status = 200;
            if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) {
                status = 400;
                body = "{\"error\":\"no position\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                String id = String.format(Locale.ROOT, "%.2f,%.2f", lat, lon);
                String name = String.format(Locale.ROOT, "%.2f°%s %.2f°%s", Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lon), lon < 0 ? "W" : "E");
                body = ("{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static GeoServer start() throws IOException {
        return new GeoServer();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
