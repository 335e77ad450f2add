/*
 * Decides which request URLs may be served as bundled assets: path whitelists script, style,
 * image, font, vendor and media paths, and both requestPath overloads parse a URL, check its
 * origin, and return the decoded path only when it passes path. hash checks a 64-character
 * lowercase hex digest.
 */
package com.brivato.botecoos;

import java.net.URI;

public final class AssetPolicy {
    public static final long MAX_FILE = 8_000_000;
    public static final long MAX_TOTAL = 64_000_000;

    /**
     * The whole string must match. /brand.css and /sw.js fit the first branch of the pattern, so
     * they are excluded separately. Null returns false.
     */
    public static boolean path(String value) {
        return value != null
            && value.matches("/(?:[a-z][a-z0-9-]*\\.(?:js|css)|assets/[a-z0-9-]+\\.(?:png|webp|woff2)|vendor/(?:hls/hls\\.min\\.js|leaflet/[a-z0-9_.-]+\\.(?:js|css|png))|media/[a-f0-9-]+\\.(?:png|jpe?g|webp))")
            && !value.equals("/brand.css") && !value.equals("/sw.js");
    }

    public static String requestPath(String value) {
        try {
            URI uri = new URI(value);
            // Needs https, the fixed host and port 443 or none. Raw path equal to decoded path
            // rejects any percent-escape, such as /%61pp.js. Parse errors return null.
            if ("https".equals(uri.getScheme()) && "app.example".equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null
                && uri.getRawQuery() == null && uri.getRawFragment() == null
                && uri.getRawPath().equals(uri.getPath()) && path(uri.getPath())) return uri.getPath();
        } catch (Exception ignored) {}
        return null;
    }

    public static String requestPath(String value, String origin) {
        try {
            URI uri = new URI(value);
            // Scheme, host and effective port are compared against the caller's origin through
            // ConnectionRecovery.sameOrigin.
            if (ConnectionRecovery.sameOrigin(origin, value) && uri.getUserInfo() == null
                && uri.getRawQuery() == null && uri.getRawFragment() == null
                && uri.getRawPath().equals(uri.getPath()) && path(uri.getPath())) return uri.getPath();
        } catch (Exception ignored) {}
        return null;
    }

    public static boolean hash(String value) {
        return value != null && value.matches("[a-f0-9]{64}");
    }

    private AssetPolicy() {}
}
