/*
 * Robolectric tests of courier location sharing against a local HTTP server built by
 * UiFilesTest.storeServer over a temporary folder. store.properties in that folder maps session
 * cookies to roles and delivery 1001 to "status,state", and the tests rewrite it to change what
 * the server answers in the middle of a test. The first test drives MainActivity's bridge and
 * checks the preference, the permission request and the service start; the second runs
 * TrackingService directly and reads results from printed output and stopSelf.
 */
package com.brivato.botecoos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A courier shares the location for one delivery, against the store server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTrackingTest {
    /**
     * Folder served by the server, holding store.properties.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Collects everything printed to System.out during a test.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Original System.out, restored after each test.
     */
    private final PrintStream out = System.out;
    private HttpServer server;
    private String origin;

    @Before public void start() throws Exception {
        // Default state: delivery 1001 in transit and open, written before the server starts.
        deliveryIs("in_transit,open");
        server = UiFilesTest.storeServer(folder.getRoot().toPath());
        origin = UiFilesTest.origin(server);
        // From here on, printed lines are captured for the assertions.
        System.setOut(new PrintStream(printed, true));
    }

    @After public void stop() {
        System.setOut(out);
        // Stops at once, with no delay.
        server.stop(0);
    }

    private void deliveryIs(String statusAndState) throws Exception {
        // Session e1 is a courier and g1 a waiter; the tests change this file while the server
        // runs and rely on the new state being answered.
        Files.writeString(folder.getRoot().toPath().resolve("store.properties"),
            "session.e1=courier\nsession.g1=waiter\ndelivery.1001=" + statusAndState + "\n");
    }

    private SharedPreferences tracking() { return app.getSharedPreferences("delivery_tracking", Context.MODE_PRIVATE); }

    /**
     * True when the preference is fully reset: sharing off and no delivery stored.
     */
    private boolean cleared() { return !tracking().getBoolean("enabled", false) && tracking().getString("delivery", null) == null; }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 steps of 10 ms; each step idles the main looper so runOnUiThread posts from
        // worker threads get to run.
        for (int step = 0; step < 1000 && !condition.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails if the condition still does not hold after the last step.
        assertTrue(condition.getAsBoolean());
    }

    @Test public void bridgeStartsTheServiceOnlyForACourierOnAnActiveDelivery() throws Exception {
        MainActivity activity = MainActivityTest.launch(origin);
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(MainActivityTest.web(activity)).getJavascriptInterface("BotecoOS");
        CookieManager.getInstance().setCookie(origin, "session=g1");
        bridge.startDeliveryTracking("1001");
        // Enabled at once, before the server answers; the waiter's answer then clears it.
        assertTrue(tracking().getBoolean("enabled", false));
        await(this::cleared);

        CookieManager.getInstance().setCookie(origin, "session=e1");
        deliveryIs("in_transit,closed");
        bridge.startDeliveryTracking("1001");
        await(this::cleared);
        // A courier on a closed delivery is refused too, and no service starts.
        assertNull(shadowOf(app).getNextStartedService());

        deliveryIs("arrived,open");
        bridge.startDeliveryTracking("1001");
        // With an active delivery, permission is asked first and the service waits for the answer.
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The activity does not read the result arrays; the granted permission itself lets the
        // parked intent start.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        assertEquals(origin, started.getStringExtra("server"));
        assertEquals("session=e1", started.getStringExtra("cookie"));
        // The intent carries the server, the cookie from the CookieManager and the delivery id.
        assertEquals("1001", started.getStringExtra("delivery"));

        bridge.startDeliveryTracking("1001");
        // Stop right after start: STOP goes out at once, and the start's answer, arriving later,
        // is dropped as stale.
        bridge.stopDeliveryTracking();
        assertEquals("STOP", shadowOf(app).getNextStartedService().getAction());
        // Gives the worker time to get the answer and post it before checking that nothing
        // started.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    private ServiceController<TrackingService> share(String cookie) {
        // commit rather than apply, so the preference is written before the service reads it.
        tracking().edit().putBoolean("enabled", true).putString("delivery", "1001").commit();
        // Starts the service with the same extras MainActivity sends, as start id 1.
        return Robolectric.buildService(TrackingService.class, new Intent().putExtra("server", origin)
            .putExtra("cookie", cookie).putExtra("delivery", "1001")).create().startCommand(0, 1);
    }

    private void fix() {
        // A GPS fix with 5 m accuracy, fed through the shadow LocationManager; idling the looper
        // delivers it.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-23.5);
        location.setLongitude(-46.6);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void serviceUploadsFixesAndStopsOnEachStopCondition() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<TrackingService> sharing = share("session=e1");
        fix();
        // The fix reaches the output and the service keeps running.
        await(() -> printed.toString().contains("Entrega 1001: -23.5, -46.6 (± 5 m)"));
        assertFalse(shadowOf(sharing.get()).isStoppedBySelf());
        // A start for another delivery, without a cookie, clears the preference and stops the
        // service.
        sharing.withIntent(new Intent().putExtra("server", origin).putExtra("delivery", "1002")).startCommand(0, 2);
        assertTrue(cleared() && shadowOf(sharing.get()).isStoppedBySelf());

        deliveryIs("in_transit,closed");
        ServiceController<TrackingService> inactive = share("session=e1");
        fix();
        // A closed delivery stops the service once a fix is reported.
        await(() -> cleared() && shadowOf(inactive.get()).isStoppedBySelf());
        // Restored so the next service sees an active delivery.
        deliveryIs("in_transit,open");

        ServiceController<TrackingService> unknown = share("session=outra");
        // An unknown session stops the service without any fix.
        await(() -> cleared() && shadowOf(unknown.get()).isStoppedBySelf());
        ServiceController<TrackingService> stopped = share("session=e1");
        // STOP clears the preference and stops at once; destroying the service then prints the end
        // line.
        stopped.withIntent(new Intent().setAction("STOP")).startCommand(0, 2);
        assertTrue(cleared() && shadowOf(stopped.get()).isStoppedBySelf());
        stopped.destroy();
        await(() -> printed.toString().contains("Entrega 1001: localização encerrada"));
    }
}
