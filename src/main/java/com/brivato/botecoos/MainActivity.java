/*
 * Connects the app to a store server and hosts its web panel. On start, a saved address in the
 * "connection" preferences leads straight to connect; otherwise a setup form normalizes the
 * address and saves it. Each load attempt takes a token from ConnectionRecovery, and the Client of
 * that attempt passes the token with every callback, so events from older attempts are ignored
 * while a status panel above the WebView shows loading, failure or timeout. Page requests go
 * through UiAssetStore, and the page's BotecoOS bridge starts or stops courier location sharing
 * once the server confirms it.
 */
package com.brivato.botecoos;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Opens the store's panel from the store's own server. Without a saved server it shows the setup
 * screen; with one it connects at once, with a status panel over the WebView until the page shows.
 */
public class MainActivity extends Activity {
    /**
     * Issues one token per attempt and decides, from that token and the URL, which WebView
     * callbacks still count; every Client callback and timeout check asks it first.
     */
    private final ConnectionRecovery recovery = new ConnectionRecovery();
    /**
     * Posts timeout checks on the main thread, where the panel views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Background threads for the tracking request and the asset warm-up, so neither blocks the UI
     * thread.
     */
    private final ExecutorService worker = Executors.newCachedThreadPool();
    /**
     * settings holds the normalized "server"; tracking holds "enabled" and "delivery", which
     * startTracking sets and may clear again.
     */
    private SharedPreferences settings, tracking;
    private String server, selectedDelivery;
    /**
     * Counter bumped by every start and stop of tracking; a server answer applies only while it
     * still matches the number it was issued with.
     */
    private int selection;
    /**
     * Service start that waits for the location permission answer; null when none is pending.
     */
    private Intent pendingTracking;
    /**
     * Volatile because shouldInterceptRequest reads it off the UI thread while connect may replace
     * it.
     */
    private volatile UiAssetStore assets;
    private WebView web;
    private View panel;
    private TextView title, hint;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        settings = getSharedPreferences("connection", MODE_PRIVATE);
        tracking = getSharedPreferences("delivery_tracking", MODE_PRIVATE);
        // Null only when no server was ever saved, so the first launch goes to setup.
        String saved = settings.getString("server", null);
        if (saved == null) showSetup(); else connect(saved);
    }

    private void showSetup() {
        // The WebView is destroyed and dropped, so onBackPressed and the tests find no WebView on
        // the setup screen.
        if (web != null) web.destroy();
        web = null;
        EditText field = new EditText(this);
        field.setHint("IP ou endereço do servidor (ex.: 192.168.1.10:4310)");
        field.setSingleLine();
        // Prefilled with the saved address, so returning from a failed connection lets the user
        // correct it.
        field.setText(settings.getString("server", ""));
        Button connect = new Button(this);
        connect.setText("Conectar");
        TextView error = new TextView(this);
        error.setTextColor(0xffc62828);
        connect.setOnClickListener(view -> {
            try {
                // normalize throws with a user-facing message for blank or invalid input; that
                // message goes to the error line and nothing is saved.
                String address = ConnectionAddress.normalize(field.getText().toString());
                // Only the normalized form is stored, so later launches connect without checking
                // the address again.
                settings.edit().putString("server", address).apply();
                connect(address);
            } catch (Exception exception) { error.setText(exception.getMessage()); }
        });
        LinearLayout screen = column();
        screen.addView(text(getString(R.string.connection_brand), 24));
        screen.addView(field);
        screen.addView(connect);
        screen.addView(error);
        setContentView(screen);
    }

    private void connect(String address) {
        server = address;
        assets = new UiAssetStore(this, address);
        // A new WebView for each connect; any previous one was already destroyed by showSetup.
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // The page reaches Bridge as window.BotecoOS.
        web.addJavascriptInterface(new Bridge(), "BotecoOS");
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.coco_loco_logo);
        title = text("", 20);
        hint = text("", 16);
        Button retry = new Button(this);
        retry.setText(R.string.connection_retry);
        // Retry starts a new attempt on the same WebView and server, which supersedes the old
        // token.
        retry.setOnClickListener(view -> begin());
        LinearLayout status = column();
        status.setBackgroundColor(0xfffff8e1);
        status.addView(logo);
        status.addView(text(getString(R.string.connection_brand), 24));
        status.addView(title);
        status.addView(hint);
        status.addView(text(getString(R.string.connection_server_label, address), 14));
        status.addView(retry);
        status.addView(text(getString(R.string.connection_back_hint), 14));
        panel = status;
        FrameLayout screen = new FrameLayout(this);
        screen.addView(web);
        // Added after the WebView, so the panel draws over it until onPageFinished hides it.
        screen.addView(panel);
        setContentView(screen);
        begin();
    }

    /** Starts a new attempt on the configured server; callbacks of older attempts are dropped. */
    private void begin() {
        // The same fresh token goes to the timeout check and the new Client, tying both to this
        // attempt.
        int token = recovery.begin(server, SystemClock.uptimeMillis());
        show(R.string.connection_loading_title, R.string.connection_loading_hint);
        checkTimeout(token);
        // The client is replaced before loadUrl, so the first callbacks of this load already carry
        // the new token.
        web.setWebViewClient(new Client(token));
        web.loadUrl(server);
    }

    private void checkTimeout(int token) {
        handler.postDelayed(() -> {
            // Each onPageStarted posts another check, but recovery counts from the latest loading
            // and reports a timeout once, so earlier posts and repeats return false; with loading
            // at 5000 ms the timeout comes at 25000, not 21000.
            if (recovery.timeout(token, SystemClock.uptimeMillis()))
                show(R.string.connection_timeout_title, R.string.connection_timeout_hint);
        }, ConnectionRecovery.TIMEOUT_MILLIS);
    }

    /**
     * The panel stays visible until a completed page of the current attempt hides it.
     */
    private void show(int titleId, int hintId) {
        title.setText(titleId);
        hint.setText(hintId);
        panel.setVisibility(View.VISIBLE);
    }

    private final class Client extends WebViewClient {
        private final int token;

        Client(int token) { this.token = token; }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // False for a stale token or an attempt that already failed; otherwise the panel shows
            // loading again and the timeout restarts.
            if (!recovery.loading(token, url, SystemClock.uptimeMillis())) return;
            show(R.string.connection_loading_title, R.string.connection_loading_hint);
            checkTimeout(token);
        }

        @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
            // Lets a same-origin redirect become the tracked document when the WebView's own URL
            // agrees, so the later onPageFinished for it can complete.
            recovery.alignDocument(token, url, view.getUrl());
        }

        @Override public void onPageFinished(WebView view, String url) {
            // Only the tracked document of the current attempt hides the panel; finishes of other
            // URLs or older tokens leave it as it is.
            if (!recovery.complete(token, url)) return;
            panel.setVisibility(View.GONE);
            // A failed warm-up is dropped: the next navigation refreshes the manifest again.
            UiAssetStore store = assets;
            worker.execute(() -> {
                // The progress callback answers whether this attempt is still current.
                try { store.warm((done, total) -> recovery.current(token)); } catch (Exception ignored) {}
            });
        }

        /** Runs off the UI thread: a main-frame request refreshes the manifest first. */
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Local copy of the volatile field, so both calls use the same store.
            UiAssetStore store = assets;
            if (request.isForMainFrame()) store.navigation();
            return store.intercept(request);
        }

        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only a main-frame error on the tracked document counts; errors of sub-resources or
            // other URLs keep the current panel.
            if (recovery.fail(token, request.isForMainFrame(), request.getUrl().toString()))
                show(R.string.connection_failed_title, R.string.connection_failed_hint);
        }

        @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // A main-frame error status on the tracked document shows the HTTP panel; a failing
            // sub-resource such as a favicon does not, and a 304 is not treated as an error.
            if (recovery.httpFailure(token, request.isForMainFrame(), request.getUrl().toString(), response.getStatusCode()))
                show(R.string.connection_http_title, R.string.connection_http_hint);
        }

        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelled before anything else, so a certificate error never lets the load go on;
            // the panel changes only when the error concerns the tracked document.
            handler.cancel();
            if (recovery.sslFailure(token, error.getUrl()))
                show(R.string.connection_ssl_title, R.string.connection_ssl_hint);
        }
    }

    /** The panel's calls. They arrive on the WebView's bridge thread and move to the UI thread. */
    public final class Bridge {
        @JavascriptInterface public void startDeliveryTracking(String deliveryId) { runOnUiThread(() -> startTracking(deliveryId)); }

        @JavascriptInterface public void stopDeliveryTracking() { runOnUiThread(() -> stopTracking()); }
    }

    /** Shares the location only when the server confirms, for the latest request, a courier on this active delivery. */
    private void startTracking(String delivery) {
        // Written before the server answers, so the preference records the request at once; a
        // refusal clears it below.
        tracking.edit().putBoolean("enabled", true).putString("delivery", delivery).apply();
        // Issue number of this request; any later start or stop makes it stale.
        int request = ++selection;
        selectedDelivery = delivery;
        // Server and cookie are captured on the UI thread, and the same values go to the service.
        String address = server, cookie = CookieManager.getInstance().getCookie(address);
        worker.execute(() -> {
            JSONObject answer;
            try {
                // Any failure, from the network or from unreadable JSON, becomes an empty answer,
                // which the policy judges like one with no role or status.
                answer = new JSONObject(TrackingService.request(address, "/api/delivery/location?deliveryId="
                    + URLEncoder.encode(delivery, "UTF-8"), "GET", cookie, null));
            } catch (Exception error) { answer = new JSONObject(); }
            JSONObject state = answer;
            runOnUiThread(() -> {
                // Drops the answer if a stop or a newer start came in meanwhile.
                if (!TrackingPolicy.currentSelection(request, selection, delivery, selectedDelivery)) return;
                // The policy gets the role, the requested delivery, the delivery still stored in
                // the preference, and the answer's status and state.
                if (!TrackingPolicy.allowed(state.optString("role"), delivery, tracking.getString("delivery", null),
                        state.optString("status"), state.optString("state", null))) {
                    tracking.edit().putBoolean("enabled", false).remove("delivery").apply();
                    return;
                }
                Intent start = new Intent(this, TrackingService.class)
                    .putExtra("server", address).putExtra("cookie", cookie).putExtra("delivery", delivery);
                // Either location permission is enough; otherwise the intent waits for
                // onRequestPermissionsResult under request code 1.
                if (locationGranted()) startForegroundService(start);
                else {
                    pendingTracking = start;
                    requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
            });
        });
    }

    /** Drops any answer still pending; the service's STOP clears the preference. */
    private void stopTracking() {
        // Makes any answer still in flight stale, so it cannot start the service after this stop.
        selection++;
        pendingTracking = null;
        startService(new Intent(this, TrackingService.class).setAction("STOP"));
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Checks the permission itself rather than the result arrays or the request code, and
        // consumes the pending intent either way, so a denial drops it.
        if (pendingTracking != null && locationGranted()) startForegroundService(pendingTracking);
        pendingTracking = null;
    }

    private boolean locationGranted() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Back walks the page history first; with none left it returns to setup only when recovery
     * reports a failed or timed-out attempt, and otherwise the default back handling applies.
     */
    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack();
        else if (recovery.backToSetup()) {
            // configure invalidates the current token, so callbacks and timeout posts of the
            // abandoned WebView do nothing.
            recovery.configure();
            showSetup();
        } else super.onBackPressed();
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        // Padding is in pixels.
        column.setPadding(48, 48, 48, 48);
        return column;
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
