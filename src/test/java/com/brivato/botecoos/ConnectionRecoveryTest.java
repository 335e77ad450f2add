/*
 * Unit checks of ConnectionRecovery's token, timeout and same-document rules, driven with explicit
 * clock values instead of real time.
 */
package com.brivato.botecoos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConnectionRecoveryTest {
    private static final String SERVER = "http://192.168.1.10:4310";

    @Test public void staleTokensAreIgnored() {
        ConnectionRecovery recovery = new ConnectionRecovery();
        int first = recovery.begin(SERVER, 0);
        int second = recovery.begin(SERVER, 0);
        // A second begin makes the first token stale, so its failure and completion are ignored.
        assertFalse(recovery.fail(first, true, SERVER));
        assertFalse(recovery.complete(first, SERVER));
        // configure invalidates even the newest token, and with no failure recorded, back does not
        // lead to setup.
        recovery.configure();
        assertFalse(recovery.current(second));
        assertFalse(recovery.complete(second, SERVER));
        assertFalse(recovery.backToSetup());
    }

    @Test public void onlyMainFrameFailuresOfTheTrackedDocumentFail() {
        ConnectionRecovery recovery = new ConnectionRecovery();
        int token = recovery.begin(SERVER, 0);
        // Sub-frame errors, main-frame errors on another URL and a 304 are not failures.
        assertFalse(recovery.fail(token, false, SERVER));
        assertFalse(recovery.fail(token, true, SERVER + "/outra"));
        assertFalse(recovery.httpFailure(token, true, SERVER, 304));
        // A certificate error on the tracked document counts even with a fragment, and once failed
        // the attempt ignores later loading and completion.
        assertTrue(recovery.sslFailure(token, SERVER + "/#topo"));
        assertTrue(recovery.backToSetup());
        assertFalse(recovery.loading(token, SERVER, 0));
        assertFalse(recovery.complete(token, SERVER));
    }

    @Test public void timeoutFiresAtTwentySecondsFromTheLastLoading() {
        ConnectionRecovery recovery = new ConnectionRecovery();
        int token = recovery.begin(SERVER, 1000);
        // The timeout counts from this loading call: 5000 plus 20000 gives 25000, and it is
        // reported only once.
        assertTrue(recovery.loading(token, SERVER, 5000));
        assertFalse(recovery.timeout(token, 24_999));
        assertTrue(recovery.timeout(token, 25_000));
        assertFalse(recovery.timeout(token, 25_000));
    }

    @Test public void sameOriginRedirectCompletesAfterAlignment() {
        ConnectionRecovery recovery = new ConnectionRecovery();
        int token = recovery.begin(SERVER, 0);
        // The redirected page is not the tracked document until alignDocument accepts it.
        assertFalse(recovery.complete(token, SERVER + "/painel"));
        // Refused when the new URL is on another origin or when the WebView reports a different
        // document.
        assertFalse(recovery.alignDocument(token, "http://192.168.1.11:4310/painel", "http://192.168.1.11:4310/painel"));
        assertFalse(recovery.alignDocument(token, SERVER + "/painel", SERVER + "/outra"));
        assertTrue(recovery.alignDocument(token, SERVER + "/painel", SERVER + "/painel#inicio"));
        assertTrue(recovery.complete(token, SERVER + "/painel"));
        assertFalse(recovery.backToSetup());
    }

    @Test public void sameDocumentRules() {
        // Default ports match explicit ones, scheme and host compare without case, and fragments
        // are ignored.
        assertTrue(ConnectionRecovery.sameDocument("http://loja:80", "HTTP://LOJA/#x"));
        assertTrue(ConnectionRecovery.sameDocument("https://loja", "https://loja:443/"));
        // Queries must match, schemes must be equal and HTTP or HTTPS, and login parts or null
        // never match.
        assertFalse(ConnectionRecovery.sameDocument("https://loja/?a=1", "https://loja/?a=2"));
        assertFalse(ConnectionRecovery.sameDocument("http://loja", "https://loja"));
        assertFalse(ConnectionRecovery.sameDocument("ftp://loja", "ftp://loja"));
        assertFalse(ConnectionRecovery.sameDocument("http://user@loja", "http://user@loja"));
        assertFalse(ConnectionRecovery.sameDocument(null, "http://loja"));
    }
}
