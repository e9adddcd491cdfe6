/*
 * Stand-in for the weather server, which can't be had here. On 127.0.0.1 it answers
 * GET /weather?location=<id>&request=<name> with the temperature (°C), wind (m/s, degrees),
 * clouds and precipitation, each worked out from the location id and the request, so each place
 * has its own weather; it knows no real weather.
 * The start command and the tests start it and point the setting "weather_server" at it.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WeatherServer {
    private final HttpServer server;

    private WeatherServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/weather", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String location = query.get("location");
            byte[] body;
            int status = 200;
            if (location == null || location.isEmpty()) {
                status = 400;
                body = "{\"error\":\"location missing\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                String key = location + "/" + query.getOrDefault("request", "current");
                float cloudCover = part(key, "clouds", 5) / 4f;
                body = ("{\"temperature\":" + temperatureFor(location, query.getOrDefault("request", "current"))
                        + ",\"windSpeed\":" + part(key, "wind", 13) + ",\"windDirection\":" + part(key, "direction", 360)
                        + ",\"gust\":" + part(key, "gust", 18) + ",\"cloudCover\":" + cloudCover
                        + ",\"clouds\":\"" + (cloudCover == 0 ? "clear" : cloudCover < 0.5f ? "light" : "overcast")
                        + "\",\"precipitation\":\"" + (cloudCover == 1 ? "rain" : "") + "\",\"intensity\":" + (cloudCover == 1 ? 0.5f : 0f)
                        + "}").getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static WeatherServer start() throws IOException {
        return new WeatherServer();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static int part(String key, String name, int range) {
        return Math.floorMod((key + "/" + name).hashCode(), range);
    }

    /**
     * From -10 to 29.9 °C, the same for the same location and request.
     */
    public static float temperatureFor(String location, String request) {
        return Math.floorMod((location + "/" + request).hashCode(), 400) / 10f - 10f;
    }
}
