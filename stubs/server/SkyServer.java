/*
 * Stand-in for the sky-inference server, which can't be had here. On 127.0.0.1: POST /infer with a
 * photo (JPEG or PNG) answers a PNG mask of the photo's size whose opaque pixels are the sky, and
 * names it in the header X-Inference-Id; GET /infer?id=<id> answers the kept mask again and POST
 * /dispose?id=<id> forgets it. The sky is found column by column: from the top pixel down, while
 * each pixel stays near the one above it and near the top pixel's colour. The start command and the
 * tests start it and point the setting "sky_server" at it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class SkyServer {
    private final HttpServer server;
    private final Map<String, byte[]> masks = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    private SkyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/infer", exchange -> {
            String id = WeatherServer.query(exchange).get("id");
            if (id == null) {
                BufferedImage photo = ImageIO.read(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
                if (photo == null) {
                    WeatherServer.reply(exchange, 400, "{\"error\":\"not an image\"}");
                    return;
                }
                id = String.valueOf(nextId.getAndIncrement());
                masks.put(id, skyMask(photo));
            }
            byte[] mask = masks.get(id);
            if (mask == null) {
                WeatherServer.reply(exchange, 404, "{\"error\":\"no such inference\"}");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.getResponseHeaders().set("X-Inference-Id", id);
            exchange.sendResponseHeaders(200, mask.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(mask);
            }
        });
        server.createContext("/dispose", exchange -> {
            String id = WeatherServer.query(exchange).get("id");
            WeatherServer.reply(exchange, 200, "{\"disposed\":" + (id != null && masks.remove(id) != null) + "}");
        });
        server.start();
    }

    static byte[] skyMask(BufferedImage photo) throws IOException {
        BufferedImage mask = new BufferedImage(photo.getWidth(), photo.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < photo.getWidth(); x++) {
            int top = photo.getRGB(x, 0);
            int above = top;
            for (int y = 0; y < photo.getHeight(); y++) {
                int rgb = photo.getRGB(x, y);
                if (distance(rgb, above) > 40 || distance(rgb, top) > 120) break;
                mask.setRGB(x, y, 0xFFFFFFFF);
                above = rgb;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(mask, "png", out);
        return out.toByteArray();
    }

    private static int distance(int a, int b) {
        return Math.abs((a >> 16 & 255) - (b >> 16 & 255)) + Math.abs((a >> 8 & 255) - (b >> 8 & 255)) + Math.abs((a & 255) - (b & 255));
    }

    public static SkyServer start() throws IOException {
        return new SkyServer();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
