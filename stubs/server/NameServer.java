/*
 * Stand-in for the landscape name server, which can't be had here. On 127.0.0.1 it answers from
 * the names it was started with: GET /names?name=<name> answers {"taken": true|false}. The start
 * command and the tests start it and point the setting "name_server" at it.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Set;

public class NameServer {
    private final HttpServer server;

    private NameServer(Set<String> names) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/names", exchange -> {
            String name = WeatherServer.query(exchange).get("name");
            if (name == null) {
                WeatherServer.reply(exchange, 400, "{\"error\":\"name missing\"}");
                return;
            }
            WeatherServer.reply(exchange, 200, "{\"taken\":" + names.contains(name) + "}");
        });
        server.start();
    }

    public static NameServer start(String... names) throws IOException {
        return new NameServer(Set.of(names));
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
