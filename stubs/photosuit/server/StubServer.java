// Stand-in for the Photo Suit app's own web server, used for local testing only.
// It is not the real server's code. It uses only the JDK, so it can also be run
// as a single-file program:
//     java stubs/photosuit/server/StubServer.java <port> <settings.json> <images folder>
package photosuit.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StubServer {

    private static final String IMAGES_PREFIX = "/images/";

    private final HttpServer server;
    private final File settingsFile;
    private final File imagesDir;

    private StubServer(HttpServer server, File settingsFile, File imagesDir) {
        this.server = server;
        this.settingsFile = settingsFile;
        this.imagesDir = imagesDir;
    }

    public static StubServer start(int port, File settingsFile, File imagesDir) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer httpServer = HttpServer.create(address, 0);
        StubServer stubServer = new StubServer(httpServer, settingsFile, imagesDir);
        httpServer.createContext("/", stubServer::handle);
        httpServer.start();
        return stubServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: StubServer <port> <settings.json> <images folder>");
            System.exit(2);
        }
        StubServer stubServer = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("StubServer listening on http://localhost:" + stubServer.getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            boolean getOrPost = "GET".equals(method) || "POST".equals(method);
            if (getOrPost && "/app_data".equals(path)) {
                sendAppData(exchange);
            } else if (getOrPost && "/images".equals(path)) {
                sendImageList(exchange);
            } else if ("GET".equals(method) && path.startsWith(IMAGES_PREFIX)) {
                sendImage(exchange, path.substring(IMAGES_PREFIX.length()));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void sendAppData(HttpExchange exchange) throws IOException {
        if (!settingsFile.isFile()) {
            send(exchange, 500, "text/plain",
                    "Settings file missing".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(settingsFile.toPath());
        send(exchange, 200, "application/json", body);
    }

    private void sendImageList(HttpExchange exchange) throws IOException {
        String form;
        if ("POST".equals(exchange.getRequestMethod())) {
            form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        } else {
            form = exchange.getRequestURI().getRawQuery();
        }
        Map<String, String> params = parseForm(form);
        int start = Math.max(0, parseInt(params.get("start"), 0));
        int count = Math.max(0, parseInt(params.get("count"), 6));

        List<String> names = listImages();
        int total = names.size();
        StringBuilder json = new StringBuilder();
        if (total == 0) {
            json.append("{\"statuscode\":0,\"total_count\":\"0\",\"imageData\":[]}");
        } else if (start >= total) {
            json.append("{\"statuscode\":3,\"total_count\":\"").append(total)
                    .append("\",\"imageData\":[]}");
        } else {
            json.append("{\"statuscode\":1,\"total_count\":\"").append(total)
                    .append("\",\"imageData\":[");
            int end = (int) Math.min(total, (long) start + count);
            for (int i = start; i < end; i++) {
                String name = names.get(i);
                if (i > start) {
                    json.append(',');
                }
                json.append("{\"id\":\"").append(escape(withoutExtension(name)))
                        .append("\",\"file\":\"").append(escape(name)).append("\"}");
            }
            json.append("]}");
        }
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void sendImage(HttpExchange exchange, String name) throws IOException {
        File file = new File(imagesDir, name);
        boolean safeName = !name.isEmpty() && !name.contains("/") && !name.contains("\\")
                && !name.contains("..");
        if (!safeName || !isImageName(name) || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private List<String> listImages() {
        List<String> names = new ArrayList<>();
        File[] files = imagesDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && isImageName(file.getName())) {
                    names.add(file.getName());
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    private static boolean isImageName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
    }

    private static String withoutExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals >= 0 ? pair.substring(0, equals) : pair;
            String value = equals >= 0 ? pair.substring(equals + 1) : "";
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
