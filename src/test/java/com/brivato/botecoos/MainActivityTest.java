/*
 * Robolectric tests that launch MainActivity with or without a saved server and then drive its
 * views and WebViewClient directly, checking which screen, field and status texts are shown. The
 * static helpers are shared with DeliveryTrackingTest, which uses launch and web to reach the
 * bridge.
 */
package com.brivato.botecoos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start, server setup and connection screens, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The normalized loopback address on the default port, in the form setup saves.
     */
    static final String SERVER = "http://127.0.0.1:4310";

    static MainActivity launch(String savedServer) {
        // commit writes the preference before onCreate reads it.
        if (savedServer != null) RuntimeEnvironment.getApplication()
            .getSharedPreferences("connection", Context.MODE_PRIVATE).edit().putString("server", savedServer).commit();
        // setup runs the lifecycle up to resumed, so onCreate has already chosen setup or connect.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Depth-first collection of every view of the type, the root included.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++)
                found.addAll(find(((ViewGroup) root).getChildAt(index), type));
        return found;
    }

    static View content(MainActivity activity) { return activity.findViewById(android.R.id.content); }

    static WebView web(MainActivity activity) {
        List<WebView> views = find(content(activity), WebView.class);
        // Null on the setup screen, which has no WebView.
        return views.isEmpty() ? null : views.get(0);
    }

    /**
     * Read again on each call, since every retry installs a Client with a new token.
     */
    static WebViewClient client(MainActivity activity) { return shadowOf(web(activity)).getWebViewClient(); }

    static boolean shows(MainActivity activity, int text) {
        String wanted = activity.getString(text);
        // isShown needs the view and all its parents visible, so texts on the hidden panel do not
        // count.
        return find(content(activity), TextView.class).stream().anyMatch(view -> view.isShown() && wanted.contentEquals(view.getText()));
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Minimal GET request without headers, enough for the client's error callbacks.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void startShowsSetupWithoutSavedServerAndConnectsToSavedOne() {
        MainActivity fresh = launch(null);
        // Without a saved server: setup with a single address field and no WebView.
        assertNull(web(fresh));
        assertEquals(1, find(content(fresh), EditText.class).size());

        MainActivity saved = launch(SERVER);
        assertEquals(SERVER, shadowOf(web(saved)).getLastLoadedUrl());
        // With one: the server URL is loaded and the loading panel is up.
        assertTrue(shows(saved, R.string.connection_loading_title));
    }

    @Test public void setupShowsAddressErrorsAndSavesTheNormalizedServer() {
        MainActivity activity = launch(null);
        EditText field = find(content(activity), EditText.class).get(0);
        Button connect = find(content(activity), Button.class).get(0);
        // Empty field: the error message shows and nothing connects.
        connect.performClick();
        assertTrue(find(content(activity), TextView.class).stream()
            .anyMatch(view -> "Informe o IP ou endereço do servidor da loja.".contentEquals(view.getText())));
        assertNull(web(activity));

        // Entered without a scheme, then saved and loaded in normalized form.
        field.setText("127.0.0.1:4310");
        connect.performClick();
        assertEquals(SERVER, activity.getSharedPreferences("connection", Context.MODE_PRIVATE).getString("server", null));
        assertEquals(SERVER, shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test public void connectionPanelFollowsEachStateRetryAndBack() {
        MainActivity activity = launch(SERVER);
        WebView web = web(activity);
        client(activity).onPageStarted(web, SERVER, null);
        // A finish with a trailing slash still counts as the started document, so the panel hides.
        client(activity).onPageFinished(web, SERVER + "/");
        assertFalse(shows(activity, R.string.connection_loading_title));

        // The only button on the connection screen is retry, which shows the panel again.
        find(content(activity), Button.class).get(0).performClick();
        assertTrue(shows(activity, R.string.connection_loading_title));
        // A sub-resource 500 keeps the loading panel; the main-frame 500 below switches to the
        // HTTP error panel.
        client(activity).onReceivedHttpError(web, request(SERVER + "/favicon.ico", false), new WebResourceResponse("text/html", "UTF-8", 500, "Erro", null, null));
        assertTrue(shows(activity, R.string.connection_loading_title));
        client(activity).onReceivedHttpError(web, request(SERVER, true), new WebResourceResponse("text/html", "UTF-8", 500, "Erro", null, null));
        assertTrue(shows(activity, R.string.connection_http_title));

        find(content(activity), Button.class).get(0).performClick();
        // One millisecond before the timeout the panel still says loading; the last millisecond
        // switches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConnectionRecovery.TIMEOUT_MILLIS - 1));
        assertTrue(shows(activity, R.string.connection_loading_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shows(activity, R.string.connection_timeout_title));

        // The timed-out attempt and empty history send back to setup, which destroys the WebView
        // and prefills the saved address.
        activity.onBackPressed();
        assertNull(web(activity));
        assertEquals(SERVER, find(content(activity), EditText.class).get(0).getText().toString());
    }
}
