/*
 * Stand-in for the game's score server, which cannot be had here: a plain HTTP server on this
 * machine, reached by the game through the JVM's proxy setting. Start it with
 * `java stubs/ScoreServer.java PORT`. It reverses the transport encoding of each entry the game
 * sends (hex, then the XOR chain of MainCanvas.decodeChars), prints the entry and answers with it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ScoreServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("score server listening on " + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String entry = null;
        String query = exchange.getRequestURI().getRawQuery();
        if ("GET".equals(exchange.getRequestMethod()) && query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("a="))
                    entry = decode(pair.substring(2));
            }
        }
        byte[] body = (entry == null ? "bad request" : "OK " + entry).getBytes(StandardCharsets.UTF_8);
        if (entry != null) {
            System.out.println(entry);
            System.out.flush();
        }
        exchange.sendResponseHeaders(entry == null ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** "0x" and two hex digits a char, each char XORed with the one before it (the first with the length). */
    static String decode(String value) {
        if (!value.startsWith("0x") || value.length() % 2 != 0 || value.length() < 4)
            return null;
        int length = (value.length() - 2) / 2;
        char previous = (char) length;
        StringBuilder entry = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int chained;
            try {
                chained = Integer.parseInt(value.substring(2 + 2 * i, 4 + 2 * i), 16);
            } catch (NumberFormatException e) {
                return null;
            }
            previous = (char) ((chained ^ previous) & 0xff);
            entry.append(previous);
        }
        return entry.toString();
    }
}
