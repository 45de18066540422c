/*
 * Stand-in for the library web API, which can't be had here: `java stubs/api/LibraryApiServer.java
 * <folder> <port>` serves the files in the folder as books on 127.0.0.1, the list at
 * /MelriDex/api/api.php?do=getBooks and each file at /MelriDex/files/<name>.
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

/**
 * Each getBooks request relists the folder's regular files, sorts them and builds the JSON by
 * hand, so a book's id is its position in that sorted order and changes when files are added or
 * removed; book URLs reuse the request's Host header, and the files context serves a book by the
 * last segment of its path.
 */
public class LibraryApiServer {

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/MelriDex/api/api.php", exchange -> {
            if (!"do=getBooks".equals(exchange.getRequestURI().getQuery())) {
                send(exchange, 400, "Unknown request".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File[] files = folder.listFiles(File::isFile);
            Arrays.sort(files);
            StringBuilder json = new StringBuilder("{\"books\":[");
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/MelriDex/files/"
                        + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
                json.append(i == 0 ? "{" : ",{").append("\"id\":\"").append(i)
                        .append("\",\"title\":").append(quote(name.replaceFirst("\\.[^.]*$", "")))
                        .append(",\"url\":").append(quote(url))
                        .append(",\"size\":\"").append(size(files[i].length())).append("\",\"image\":\"\"}");
            }
            send(exchange, 200, json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/MelriDex/files/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "No such book".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            quoted.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : c);
        }
        return quoted.append('"').toString();
    }

    static String size(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.ROOT, "%.1f %cB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Library API on http://127.0.0.1:" + server.getAddress().getPort() + "/MelriDex/api/api.php");
    }
}
