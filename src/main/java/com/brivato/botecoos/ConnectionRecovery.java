/*
 * Tracks one connection attempt to a store server as a state machine (SETUP, CONNECTING,
 * CONNECTED, FAILED) and provides URL comparison helpers. begin and configure increment a
 * generation counter, so every event method ignores callbacks that carry an older token. loading,
 * complete, fail and timeout change state only when the token is current and the URL names the
 * tracked document; each returns whether it changed anything.
 */
package com.brivato.botecoos;

import java.net.URI;
import java.util.Objects;

public final class ConnectionRecovery {
    public enum Screen { SETUP, CONNECTING, CONNECTED, FAILED }
    public static final long TIMEOUT_MILLIS = 20_000;
    private Screen screen = Screen.SETUP;
    /**
     * URL of the document the attempt expects; complete and fail compare against it.
     */
    private String document;
    private long started;
    private int generation;

    public int begin(String server, long now) {
        generation++;
        screen = Screen.CONNECTING;
        document = server;
        started = now;
        return generation;
    }

    public void configure() {
        generation++;
        screen = Screen.SETUP;
        document = null;
    }

    public Screen screen() { return screen; }
    /**
     * A token is stale after a later begin or configure, and any token is stale while in SETUP.
     */
    public boolean current(int token) { return token == generation && screen != Screen.SETUP; }

    public boolean loading(int token, String url, long now) {
        // A new load restarts the timeout clock. It is refused once FAILED, so a late navigation
        // cannot bring a failed attempt back to CONNECTING.
        if (!current(token) || screen == Screen.FAILED) return false;
        screen = Screen.CONNECTING;
        document = url;
        started = now;
        return true;
    }

    public boolean alignDocument(int token, String from, String to) {
        // from is adopted only if it shares the tracked origin and is the same document as to.
        if (!current(token) || screen == Screen.FAILED || !sameOrigin(document, from) || !sameDocument(from, to)) return false;
        document = from;
        return true;
    }

    public boolean complete(int token, String url) {
        // Only CONNECTING can become CONNECTED, so a repeated completion returns false.
        if (!current(token) || screen != Screen.CONNECTING || !sameDocument(document, url)) return false;
        screen = Screen.CONNECTED;
        return true;
    }

    public boolean fail(int token, boolean mainFrame, String url) {
        // Subframe errors and errors for other documents are ignored. A CONNECTED attempt can
        // still fail.
        if (!current(token) || screen == Screen.FAILED || !mainFrame || !sameDocument(document, url)) return false;
        screen = Screen.FAILED;
        return true;
    }

    public boolean httpFailure(int token, boolean mainFrame, String url, int status) {
        // Statuses below 400 return false before the token is even checked, as with 304.
        return status >= 400 && fail(token, mainFrame, url);
    }

    public boolean sslFailure(int token, String aborted) {
        // SSL errors are always treated as main-frame failures.
        return fail(token, true, aborted);
    }

    public boolean timeout(int token, long now) {
        // For example, started at 1000 and now at 21000 fails; now at 20999 does not.
        if (!current(token) || screen != Screen.CONNECTING || now - started < TIMEOUT_MILLIS) return false;
        screen = Screen.FAILED;
        return true;
    }

    public boolean backToSetup() { return screen == Screen.FAILED || screen == Screen.CONNECTING; }

    public static boolean sameDocument(String base, String url) {
        if (base == null || url == null) return false;
        try {
            URI left = new URI(base), right = new URI(url);
            // Fragments are not compared, so /a#x matches /a. An empty path counts as /, and parse
            // errors return false.
            return sameOrigin(left, right) && path(left).equals(path(right))
                && Objects.equals(left.getRawQuery(), right.getRawQuery());
        } catch (Exception ignored) { return false; }
    }

    public static boolean sameOrigin(String base, String url) {
        if (base == null || url == null) return false;
        try { return sameOrigin(new URI(base), new URI(url)); }
        catch (Exception ignored) { return false; }
    }

    private static boolean sameOrigin(URI left, URI right) {
        // The left side must be http or https. Hosts are compared case-insensitively, and neither
        // side may carry user info.
        return left.getScheme() != null
            && ("http".equalsIgnoreCase(left.getScheme()) || "https".equalsIgnoreCase(left.getScheme()))
            && left.getScheme().equalsIgnoreCase(right.getScheme())
            && left.getHost() != null && left.getHost().equalsIgnoreCase(right.getHost())
            && port(left) == port(right)
            && left.getRawUserInfo() == null && right.getRawUserInfo() == null;
    }

    private static int port(URI value) {
        return value.getPort() != -1 ? value.getPort() : "https".equalsIgnoreCase(value.getScheme()) ? 443 : 80;
    }

    private static String path(URI uri) {
        String raw = uri.getRawPath();
        return raw == null || raw.isEmpty() ? "/" : raw;
    }
}
