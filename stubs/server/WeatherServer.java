/*
 * Stand-in for the weather server, which can't be had here. On 127.0.0.1 it answers
 * GET /weather?location=<id>&request=<name> with the temperature (°C), wind (m/s, degrees),
 * clouds and precipitation, each worked out from the location id and the request, so each place
 * has its own weather; it knows no real weather.
 * The start command and the tests start it and point the setting "weather_server" at it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer {
    private final HttpServer server;

    private WeatherServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/weather", exchange -> {
            Map<String, String> query = query(exchange);
            String location = query.get("location");
            if (location == null || location.isEmpty()) {
                reply(exchange, 400, "{\"error\":\"location missing\"}");
            } else {
                String key = location + "/" + query.getOrDefault("request", "current");
                float cloudCover = part(key, "clouds", 5) / 4f;
                reply(exchange, 200, "{\"temperature\":" + temperatureFor(location, query.getOrDefault("request", "current"))
                        + ",\"windSpeed\":" + part(key, "wind", 13) + ",\"windDirection\":" + part(key, "direction", 360)
                        + ",\"gust\":" + part(key, "gust", 18) + ",\"cloudCover\":" + cloudCover
                        + ",\"clouds\":\"" + (cloudCover == 0 ? "clear" : cloudCover < 0.5f ? "light" : "overcast")
                        + "\",\"precipitation\":\"" + (cloudCover == 1 ? "rain" : "") + "\",\"intensity\":" + (cloudCover == 1 ? 0.5f : 0f)
                        + "}");
            }
        });
        server.createContext("/forecast", exchange -> {
            Map<String, String> query = query(exchange);
            String location = query.get("location");
            List<String> items = new ArrayList<>();
            if (location == null || location.isEmpty()) {
                reply(exchange, 400, "{\"error\":\"location missing\"}");
            } else if (query.containsKey("times")) {
                for (String time : query.get("times").split(",")) items.add(String.valueOf(iconFor(location, Long.parseLong(time))));
                reply(exchange, 200, "{\"icons\":" + items + "}");
            } else {
                long from = Long.parseLong(query.get("from"));
                for (int i = 0; i < Integer.parseInt(query.get("hours")); i++) items.add(String.valueOf(from + i * 3600_000L));
                reply(exchange, 200, "{\"times\":" + items + "}");
            }
        });
        server.start();
    }

    /**
     * The decoded parameters of the request's query.
     */
    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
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
     * The weather icon (0..3) at the location at the time.
     */
    public static int iconFor(String location, long time) {
        return Math.floorMod((location + "@" + time).hashCode(), 4);
    }

    /**
     * From -10 to 29.9 °C, the same for the same location and request.
     */
    public static float temperatureFor(String location, String request) {
        return Math.floorMod((location + "/" + request).hashCode(), 400) / 10f - 10f;
    }
}
