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
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Map;

public class GeoServer {
    private final HttpServer server;

    private GeoServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/geo", exchange -> {
            Map<String, String> query = WeatherServer.query(exchange);
            double lat, lon;
            try {
                lat = Double.parseDouble(query.get("lat"));
                lon = Double.parseDouble(query.get("lon"));
            } catch (RuntimeException e) {
                lat = lon = Double.NaN;
            }
            if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) {
                WeatherServer.reply(exchange, 400, "{\"error\":\"no position\"}");
            } else {
                String id = String.format(Locale.ROOT, "%.2f,%.2f", lat, lon);
                String name = String.format(Locale.ROOT, "%.2f°%s %.2f°%s", Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lon), lon < 0 ? "W" : "E");
                WeatherServer.reply(exchange, 200, "{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}");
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
