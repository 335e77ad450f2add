// Stand-in for the store's own server, written from the app's calls: the panel page, the UI files
// with the manifest that lists their hashes, and the delivery location API for a courier. Not the
// store's server: it runs on this machine only, on 127.0.0.1, with its data in its folder (the
// sessions and deliveries in store.properties).
//     java stubs/StoreServer.java [port] [folder]      (port 4310 and folder stubs by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class StoreServer {
    /** The UI files are the files of the folder with a type that the panel uses. */
    private static final Map<String, String> TYPES = Map.of("js", "application/javascript", "css", "text/css",
        "png", "image/png", "webp", "image/webp", "woff2", "font/woff2");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4310;
        Path folder = Path.of(args.length > 1 ? args[1] : "stubs");
        HttpServer server = start(port, folder);
        System.out.println("Servidor da loja em http://127.0.0.1:" + server.getAddress().getPort() + " com os dados de " + folder);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, () -> page(exchange, folder)));
        server.createContext("/api/delivery/location", exchange -> handle(exchange, () -> location(exchange, folder)));
        server.start();
        return server;
    }

    private interface Action { void run() throws Exception; }

    private static void handle(HttpExchange exchange, Action action) {
        try { action.run(); }
        catch (Exception error) { error.printStackTrace(); }
        finally { exchange.close(); }
    }

    private static void page(HttpExchange exchange, Path folder) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String session = parameter(exchange.getRequestURI().getRawQuery(), "session");
        if (!"GET".equals(exchange.getRequestMethod())) send(exchange, 405, "text/plain", "");
        else if (path.equals("/")) {
            // Stands in for the login: a known session token becomes the session cookie.
            if (data(folder).getProperty("session." + session) != null)
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; HttpOnly");
            send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(folder.resolve("index.html")));
        }
        else if (path.equals("/assets/ui-manifest.json")) send(exchange, 200, "application/json", manifest(folder));
        else {
            Path file = files(folder).get(path);
            if (file != null) send(exchange, 200, type(file), Files.readAllBytes(file));
            else send(exchange, 404, "text/plain", "");
        }
    }

    /**
     * GET answers the delivery's state; POST takes a fix, only while the delivery is active; DELETE
     * ends the sharing. Every call needs a known session cookie.
     */
    private static void location(HttpExchange exchange, Path folder) throws Exception {
        Properties data = data(folder);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String role = data.getProperty("session." + parameter(cookie == null ? null : cookie.replace(" ", "").replace(';', '&'), "session"));
        String method = exchange.getRequestMethod(), body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String id = method.equals("GET") ? parameter(exchange.getRequestURI().getRawQuery(), "deliveryId") : field(body, "deliveryId");
        String[] delivery = data.getProperty("delivery." + id, "").split(",");
        boolean active = delivery.length == 2 && (delivery[0].equals("in_transit") || delivery[0].equals("arrived"))
            && !delivery[1].equals("closed") && !delivery[1].equals("cancelled");
        if (role == null) send(exchange, 401, "application/json", "{}");
        else if (method.equals("GET") && delivery.length == 2) send(exchange, 200, "application/json", String.format(
            "{\"active\":%b,\"role\":\"%s\",\"status\":\"%s\",\"state\":\"%s\"}", active, role, delivery[0], delivery[1]));
        else if (method.equals("GET")) send(exchange, 404, "application/json", "{}");
        else if (method.equals("POST") && !active) send(exchange, 422, "application/json", "{}");
        else if (method.equals("POST") || method.equals("DELETE")) {
            System.out.println(method.equals("POST") ? "Entrega " + id + ": " + field(body, "latitude") + ", " + field(body, "longitude")
                + " (± " + field(body, "accuracy") + " m)" : "Entrega " + id + ": localização encerrada");
            send(exchange, 200, "application/json", "{}");
        } else send(exchange, 405, "application/json", "{}");
    }

    private static Properties data(Path folder) throws IOException {
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(folder.resolve("store.properties"))) { data.load(reader); }
        return data;
    }

    private static String parameter(String query, String name) {
        if (query != null) for (String pair : query.split("&"))
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    /** A string or number field of a flat JSON object. */
    private static String field(String json, String name) {
        Matcher match = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return match.find() ? match.group(1) : null;
    }

    private static Map<String, Path> files(Path folder) throws IOException {
        Map<String, Path> files = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(folder)) {
            walk.filter(file -> Files.isRegularFile(file) && type(file) != null)
                .forEach(file -> files.put("/" + folder.relativize(file).toString().replace('\\', '/'), file));
        }
        return files;
    }

    private static String type(Path file) {
        String name = file.getFileName().toString();
        return TYPES.get(name.substring(name.lastIndexOf('.') + 1));
    }

    /** {"schema":1,"revision":…,"files":{path:{sha256,size,mime}}}, the revision hashing every path and hash. */
    private static String manifest(Path folder) throws Exception {
        StringBuilder files = new StringBuilder(), revision = new StringBuilder();
        for (Map.Entry<String, Path> entry : files(folder).entrySet()) {
            byte[] data = Files.readAllBytes(entry.getValue());
            String hash = sha256(data);
            files.append(files.length() == 0 ? "" : ",").append(String.format("\"%s\":{\"sha256\":\"%s\",\"size\":%d,\"mime\":\"%s\"}",
                entry.getKey(), hash, data.length, type(entry.getValue())));
            revision.append(entry.getKey()).append(' ').append(hash).append('\n');
        }
        return "{\"schema\":1,\"revision\":\"" + sha256(revision.toString().getBytes(StandardCharsets.UTF_8)) + "\",\"files\":{" + files + "}}";
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }
}
