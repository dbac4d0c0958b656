/*
 * Stand-in for the ad and stat server. Run from the project root:
 *   java stubs/server/AdServer.java [port] [folder]
 * POST /ad/splash answers with the ad list in the folder's ads.json, POST /stat prints each stat
 * event, and every other path serves a file of the folder (default stubs/server).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class AdServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = Path.of(args.length > 1 ? args[1] : "stubs/server").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/ad/splash", ex -> {
            System.out.println("splash request: " + decode(body(ex)));
            String list = Files.readString(dir.resolve("ads.json"), StandardCharsets.UTF_8);
            send(ex, 200, "{\"success\":true,\"err_code\":0,\"list\":" + list + "}");
        });
        server.createContext("/stat", ex -> {
            System.out.println("stat event: " + decode(body(ex)));
            send(ex, 200, "{\"success\":true,\"err_code\":0}");
        });
        server.createContext("/", ex -> {
            Path file = dir.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
                send(ex, 404, "not found");
                return;
            }
            byte[] data = Files.readAllBytes(file);
            ex.sendResponseHeaders(200, data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        System.out.println("ad server on http://localhost:" + port + " serving " + dir);
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String decode(String form) {
        return URLDecoder.decode(form, StandardCharsets.UTF_8).replace('&', ' ');
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
