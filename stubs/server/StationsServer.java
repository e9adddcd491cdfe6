/*
 * Stand-in for the weather stations server, which can't be had here. On 127.0.0.1 it answers
 * GET /stations?location=<id> with the three stations it makes up for the location
 * {"stations": [{"id", "name", "shortName"}]} (the third has no short name), and
 * GET /station?id=<id> with the station's weather {"text", "icon"} (icons as WeatherServer's), worked
 * out from the station id (snow in place of rain below 1 °C);
 * it knows no real stations or weather. The start command and the tests start it and point the
 * setting "stations_server" at it.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StationsServer {
    private static final String[] SKIES = {"Clear", "Cloudy", "Rain", "Snow"};
    private final HttpServer server;

    private StationsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stations", exchange -> {
            String location = WeatherServer.query(exchange).getOrDefault("location", "");
            List<String> stations = new ArrayList<>();
            for (int i = 1; i <= 3; i++) {
                String id = location + "-" + i;
                String shortName = i < 3 ? "\"" + shortNameOf(id) + "\"" : "null";
                stations.add("{\"id\":\"" + id + "\",\"name\":\"Station " + id + "\",\"shortName\":" + shortName + "}");
            }
            WeatherServer.reply(exchange, location.isEmpty() ? 400 : 200, "{\"stations\":" + stations + "}");
        });
        server.createContext("/station", exchange -> {
            String id = WeatherServer.query(exchange).getOrDefault("id", "");
            float temperature = WeatherServer.temperatureFor(id, "station");
            int icon = Math.floorMod(id.hashCode(), 3);
            if (icon == 2 && temperature < 1) icon = 3;
            String text = String.format(Locale.US, "%s, %.1f °C", SKIES[icon], temperature);
            WeatherServer.reply(exchange, id.isEmpty() ? 400 : 200, "{\"text\":\"" + text + "\",\"icon\":" + icon + "}");
        });
        server.start();
    }

    public static StationsServer start() throws IOException {
        return new StationsServer();
    }

    /**
     * Four capital letters from the id, as station codes are.
     */
    public static String shortNameOf(String id) {
        StringBuilder b = new StringBuilder();
        for (int h = id.hashCode(), i = 0; i < 4; i++, h /= 26) b.append((char) ('A' + Math.floorMod(h, 26)));
        return b.toString();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
