/*
 * Unit checks of the asset rules: which paths may be served locally, which request URLs map to
 * such a path, and that a stream is accepted only when its byte count and lowercase hash both
 * match.
 */
package com.brivato.botecoos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AssetRulesTest {
    /**
     * Configured origin for the second URL test: plain HTTP on a private address with an explicit
     * port.
     */
    private static final String ORIGIN = "http://192.168.1.10:4310";

    @Test public void allowListOfPaths() {
        // Accepted: .js and .css names at the root, PNG and WOFF2 under assets, files of the two
        // listed vendor libraries, and hash-like media names.
        for (String path : new String[] {"/app.js", "/painel-2.css", "/assets/logo-1.png", "/assets/font.woff2",
            "/vendor/hls/hls.min.js", "/vendor/leaflet/leaflet.css", "/media/ab12-cd.jpeg"})
            assertTrue(path, AssetPolicy.path(path));
        // Rejected: uppercase letters, a leading digit, nested folders, sw.js, brand.css, SVG,
        // other vendor files, plain media names, HTML and null.
        for (String path : new String[] {"/App.js", "/brand.css", "/sw.js", "/1app.js", "/dir/app.js", "/assets/logo.svg",
            "/vendor/other.js", "/media/logo.png", "/app.html", null})
            assertFalse(path, AssetPolicy.path(path));
    }

    @Test public void requestPathOnTheFixedHost() {
        assertEquals("/app.js", AssetPolicy.requestPath("https://app.example/app.js"));
        assertEquals("/app.js", AssetPolicy.requestPath("https://app.example:443/app.js"));
        // Only HTTPS on the default port of the fixed host maps to a path, and an explicit 443
        // counts the same; another scheme, port or host, a query, fragment, login, percent-escape,
        // a path outside the allow-list, or a non-URL gives null.
        for (String url : new String[] {"http://app.example/app.js", "https://app.example:8443/app.js", "https://outro.example/app.js",
            "https://app.example/app.js?v=1", "https://app.example/app.js#x", "https://u@app.example/app.js",
            "https://app.example/%61pp.js", "https://app.example/sw.js", "nada"})
            assertNull(url, AssetPolicy.requestPath(url));
    }

    @Test public void requestPathOnTheConfiguredOrigin() {
        assertEquals("/app.css", AssetPolicy.requestPath(ORIGIN + "/app.css", ORIGIN));
        // The configured origin must match in scheme, host and port exactly; a query or
        // percent-escape still gives null.
        for (String url : new String[] {"http://192.168.1.10:4311/app.css", "http://192.168.1.11:4310/app.css",
            "https://192.168.1.10:4310/app.css", "https://app.example/app.css", ORIGIN + "/app.css?v=2", ORIGIN + "/%61pp.css"})
            assertNull(url, AssetPolicy.requestPath(url, ORIGIN));
        // A null origin maps nothing.
        assertNull(AssetPolicy.requestPath(ORIGIN + "/app.css", null));
    }

    @Test public void streamsMustMatchSizeAndHash() throws Exception {
        byte[] data = "painel".getBytes(StandardCharsets.UTF_8);
        String real = UiFilesTest.sha(data), wrong = UiFilesTest.sha(new byte[data.length]);
        assertTrue(AssetPolicy.hash(real));
        // Hashes must be lowercase.
        assertFalse(AssetPolicy.hash(real.toUpperCase()));
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        AssetStreams.verify(new ByteArrayInputStream(data), target, data.length, real);
        assertArrayEquals(data, target.toByteArray());

        // Promising more bytes than the stream holds fails.
        assertThrows(Exception.class, () -> AssetStreams.verify(new ByteArrayInputStream(data), null, data.length + 1, real));
        ByteArrayOutputStream capped = new ByteArrayOutputStream();
        // With fewer bytes allowed than the stream holds, verify fails and the target receives
        // nothing.
        assertThrows(Exception.class, () -> AssetStreams.verify(new ByteArrayInputStream(data), capped, data.length - 1, real));
        assertEquals(0, capped.size());
        // The right size with a different hash fails.
        assertThrows(Exception.class, () -> AssetStreams.verify(new ByteArrayInputStream(data), null, data.length, wrong));
    }
}
