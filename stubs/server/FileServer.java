/*
 * Stand-in for the servers of landscape files and app data (http://assets.example,
 * http://appdata.example), which can't be had here. On 127.0.0.1 it answers GET /<path> with the
 * file <path> of its folder (stubs/server/files unless told another), or 404.
 * The start command points the setting "file_server" at it.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FileServer {
    private final HttpServer server;

    private FileServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            boolean found = file.isFile();
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static FileServer start(File folder) throws IOException {
        return new FileServer(folder);
    }

    public static FileServer start() throws IOException {
        return start(new File("stubs/server/files"));
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
