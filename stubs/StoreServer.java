// Stand-in for the store's own server, written from the app's calls: the panel page, and the UI
// files with the manifest that lists their hashes. Not the store's server: it runs on this
// machine only, on 127.0.0.1, with its data in its folder.
//     java stubs/StoreServer.java [port] [folder]      (port 4310 and folder stubs by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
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
        Path file = files(folder).get(path);
        if (!"GET".equals(exchange.getRequestMethod())) send(exchange, 405, "text/plain", "");
        else if (path.equals("/")) send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(folder.resolve("index.html")));
        else if (path.equals("/assets/ui-manifest.json")) send(exchange, 200, "application/json", manifest(folder));
        else if (file != null) send(exchange, 200, type(file), Files.readAllBytes(file));
        else send(exchange, 404, "text/plain", "");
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
