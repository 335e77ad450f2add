/*
 * Tests the serving of UI files that /assets/ui-manifest.json lists by path, each with a sha256,
 * size and mime. UiAssetStore.refresh loads the manifest, and intercept answers the listed paths,
 * downloading a file the first time and then reading it from the app cache; the X-Boteco-Asset
 * header says which of the two happened. Most tests run a small HttpServer that answers from the
 * served map, which publish and file fill in. One test instead starts StoreServer over the stubs
 * folder and goes through MainActivity's WebView client.
 */
package com.brivato.botecoos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The UI files, served from a copy checked against the server's manifest. */
@RunWith(RobolectricTestRunner.class)
public class UiFilesTest {
    /**
     * These script bytes are reused under several paths, and their hash names their cache file.
     */
    private static final byte[] JS = "console.log('painel');".getBytes(StandardCharsets.UTF_8);
    /**
     * The test thread writes this map while the server's handler thread reads it, so it has to be
     * a concurrent map.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private HttpServer server;

    /**
     * Every test sets server, either in store() or directly, before stop runs.
     */
    @After public void stop() { server.stop(0); }

    static HttpServer storeServer(Path folder) throws Exception {
        // Reflection is needed because StoreServer sits in the default package, which a class in a
        // named package cannot import; port 0 takes a free port.
        return (HttpServer) Class.forName("StoreServer").getMethod("start", int.class, Path.class).invoke(null, 0, folder);
    }

    static String origin(HttpServer server) { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    static String sha(byte[] data) {
        // Gives lowercase hex, the same form as the manifest's sha256, and rethrows the checked
        // exception unchecked.
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); }
        catch (Exception error) { throw new IllegalStateException(error); }
    }

    /** A server that answers exactly what the test put in served. */
    private UiAssetStore store() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return new UiAssetStore(RuntimeEnvironment.getApplication(), origin(server));
    }

    private void publish(int schema, String... files) {
        served.put("/assets/ui-manifest.json", ("{\"schema\":" + schema + ",\"revision\":\"" + "0".repeat(64)
            + "\",\"files\":{" + String.join(",", files) + "}}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Serves the actual bytes with their true hash but lists the given size and mime, so a test
     * can declare values the data does not have.
     */
    private String file(String path, byte[] data, long size, String mime) {
        served.put(path, data);
        return "\"" + path + "\":{\"sha256\":\"" + sha(data) + "\",\"size\":" + size + ",\"mime\":\"" + mime + "\"}";
    }

    private WebResourceResponse get(UiAssetStore store, String path) {
        return store.intercept(MainActivityTest.request(origin(server) + path, false));
    }

    @Test public void activityServesTheStandInFilesDownloadedThenFromTheDeviceCache() throws Exception {
        server = storeServer(Path.of("stubs"));
        MainActivity activity = MainActivityTest.launch(origin(server));
        WebView web = MainActivityTest.web(activity);
        WebViewClient client = MainActivityTest.client(activity);
        // The request made with true, the page at "/", is not intercepted.
        assertNull(client.shouldInterceptRequest(web, MainActivityTest.request(origin(server) + "/", true)));

        WebResourceResponse first = client.shouldInterceptRequest(web, MainActivityTest.request(origin(server) + "/app.js", false));
        assertEquals(200, first.getStatusCode());
        assertEquals("download", first.getResponseHeaders().get("X-Boteco-Asset"));
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/app.js")), first.getData().readAllBytes());
        WebResourceResponse again = client.shouldInterceptRequest(web, MainActivityTest.request(origin(server) + "/app.js", false));
        assertEquals("device-cache", again.getResponseHeaders().get("X-Boteco-Asset"));
    }

    @Test public void refusedManifestLeavesNothingServed() throws Exception {
        UiAssetStore store = store();
        String good = file("/app.js", JS, JS.length, "application/javascript");
        // Each file is declared at 8_000_000 bytes, under the single-file size refused below, so
        // only the set as a whole can be refused.
        String[] overTotal = new String[8];
        for (int index = 0; index < overTotal.length; index++)
            overTotal[index] = file("/a" + index + ".js", JS, 8_000_000, "application/javascript");
        // Each manifest breaks one rule: schema 2, a second path that differs from /app.js only in
        // case, /sw.js, an HTML type on a .js file, a size one byte over the limit, and the
        // oversized set.
        Runnable[] refused = {
            () -> publish(2, good),
            () -> publish(1, good, file("/App.js", JS, JS.length, "application/javascript")),
            () -> publish(1, file("/sw.js", JS, JS.length, "application/javascript")),
            () -> publish(1, file("/app.js", JS, JS.length, "text/html")),
            () -> publish(1, file("/app.js", JS, 8_000_001, "application/javascript")),
            () -> publish(1, good + "," + String.join(",", overTotal)),
        };
        // Each round first restores a good state, which shows that a refused refresh also drops
        // what was being served before.
        for (Runnable manifest : refused) {
            publish(1, good);
            store.refresh();
            assertNotNull(get(store, "/app.js"));
            manifest.run();
            assertThrows(Exception.class, store::refresh);
            assertNull(get(store, "/app.js"));
        }
    }

    @Test public void changedCacheFileIsFetchedAgainAndRefreshPrunesDroppedFiles() throws Exception {
        UiAssetStore store = store();
        publish(1, file("/app.js", JS, JS.length, "application/javascript"));
        store.refresh();
        assertEquals("download", get(store, "/app.js").getResponseHeaders().get("X-Boteco-Asset"));
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "public-ui-v1/" + sha(JS));
        // The file keeps its length but gets other bytes and a later modified time, so the next
        // get must download again and return the original bytes.
        Files.write(cached.toPath(), new byte[JS.length]);
        assertTrue(cached.setLastModified(cached.lastModified() + 5000));
        WebResourceResponse fetched = get(store, "/app.js");
        assertEquals("download", fetched.getResponseHeaders().get("X-Boteco-Asset"));
        assertArrayEquals(JS, fetched.getData().readAllBytes());

        byte[] css = "body{}".getBytes(StandardCharsets.UTF_8);
        // A manifest without /app.js makes refresh delete that file's cache copy and stop serving
        // it.
        publish(1, file("/app.css", css, css.length, "text/css"));
        store.refresh();
        assertFalse(cached.exists());
        assertNull(get(store, "/app.js"));
    }
}
