/*
 * Robolectric tests of the signed-in part of the driver app: MainActivity building its navigation
 * from a location fix, the online/offline slider, routing for an active bid, the nearby-request
 * and bonus-plan lists, forced logout and the background location service. Every test starts from
 * the @Before state: driver 1 logged in, a saved push token and a fixed location. Tests poll with
 * waitFor, let RecyclerViews lay out in 20 ms looper steps, and read side effects through shadows
 * and through the stub server's database, SMS and push captures. One test swaps RxJava schedulers
 * globally, and resetRx undoes that after each test.
 */
package com.elbebex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.elbebex.driver.service.MyFirebaseMessagingService;
import com.elbebex.driver.service.MyLocationService;
import com.elbebex.driver.ui.activity.ChatActivity;
import com.elbebex.driver.ui.activity.LoginActivity;
import com.elbebex.driver.ui.activity.MainActivity;
import com.elbebex.driver.ui.activity.MapActivity;
import com.elbebex.driver.ui.activity.RequestDetailActivity;
import com.elbebex.driver.utils.Utils;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.core.GeoHash;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.ncorti.slidetoact.SlideToActView;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.StubServer;

// tall enough for every row of the request list
@Config(qualifiers = "h1600dp")
public class MainScreenTest extends AppTest {
    /**
     * The application under test, used for preferences, services, notifications and the shared
     * user location.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void loggedInWithAFix() {
        // Driver 1 is logged in with push token fcm-1 and a fix, so MainActivity can get past its
        // location step and reach the home screen.
        logIn(1);
        Utils.INSTANCE.savePreferencesString(context, "PREF_FCM_TOKEN", "fcm-1");
        fixAt(24.7136, 46.6753);
    }

    @After
    public void resetRx() {
        // RxJavaPlugins handlers are global static state; without this reset the test scheduler
        // installed in one test would drive timers in later tests.
        RxJavaPlugins.reset();
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The home screen is ready once its slider exists, which happens only after a location fix is
     * handled.
     */
    private MainActivity startHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the home screen", () -> main.findViewById(R.id.swipe_button) != null);
        return main;
    }

    /** The visible texts of the list's rows, after a layout pass. */
    private static List<String> rows(MainActivity main, int id, int count) {
        RecyclerView list = main.findViewById(id);
        // Each poll idles the looper 20 ms so layout can run; the count must match both the
        // adapter and the laid-out children, which needs a screen tall enough to lay out every
        // row.
        waitFor(count + " rows", () -> {
            idle(20);
            return list.getAdapter() != null && list.getAdapter().getItemCount() == count && list.getChildCount() == count;
        });
        return texts(list);
    }

    /**
     * completeSlider fires the slider's completion as if dragged to the end; the two-second idle
     * lets the request and any animation finish.
     */
    private static void slide(MainActivity main) {
        ((SlideToActView) main.findViewById(R.id.swipe_button)).completeSlider();
        idle(2000);
    }

    /**
     * Returns the class name of the next started service, or null when none was started since the
     * last check.
     */
    private String startedService() {
        Intent service = shadowOf(context).getNextStartedService();
        return service == null ? null : service.getComponent().getClassName();
    }

    @Test
    public void firstFixBuildsTheNavigationWithHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The navigation graph is attached only after the first fix, so the destination stays null
        // until then.
        waitFor("the home screen", () -> host.getNavController().getCurrentDestination() != null);
        assertEquals(R.id.homeFragment, host.getNavController().getCurrentDestination().getId());
        // The fix from @Before is also stored on the application as the user location.
        assertEquals(24.7136, ((ElbeBexApplication) context).getUserLocation().getLatitude(), 1e-6);
        BottomNavigationView bar = main.findViewById(R.id.bottomNavigationView);
        assertEquals(R.id.homeFragment, bar.getSelectedItemId());
        bar.setSelectedItemId(R.id.meFragment);
        waitFor("the me tab", () -> host.getNavController().getCurrentDestination().getId() == R.id.meFragment);
    }

    @Test
    public void locationOffAsksForTheSettingsThenTakesALiveFix() {
        // With GPS off and no last known location, MainActivity cannot get a fix and instead asks
        // to change location settings.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        // The settings prompt is recorded as an IntentSender request, and the home screen is not
        // built yet.
        ShadowActivity.IntentSenderRequest settings = shadowOf(main).getLastIntentSenderRequest();
        assertNull(main.findViewById(R.id.swipe_button));

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Turning GPS on and returning OK with the prompt's own request code makes the activity
        // start listening; the simulated update at 24.70 then becomes the user location and builds
        // the home screen.
        shadowOf(main).callOnActivityResult(settings.requestCode, android.app.Activity.RESULT_OK, null);
        idle(2000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(24.70);
        fix.setLongitude(46.68);
        shadowOf(manager).simulateLocation(fix);
        waitFor("the home screen", () -> main.findViewById(R.id.swipe_button) != null);
        assertEquals(24.70, ((ElbeBexApplication) context).getUserLocation().getLatitude(), 1e-6);
    }

    @Test
    public void refusedLocationClosesTheMainScreen() {
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        // The permission result is delivered by hand with request code 200 so the refusal path
        // runs; confirming the dialog that follows finishes the activity.
        main.onRequestPermissionsResult(200, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void tokenUsedOnAnotherDeviceLogsOut() {
        // The database holds a token different from the one this device saved, which MainActivity
        // treats as a login on another device.
        server.dbSet("drivers/1/user_token", new JsonPrimitive("token-of-another-device"));
        MainActivity main = startHome();
        waitFor("the logged-out dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.loggedout), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog opens the login screen, stops the location service, clears
        // driver_id to -1 and finishes the main screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MyLocationService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertEquals(-1L, Utils.INSTANCE.getPreferencesInt(context, "driver_id"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void activeBidRoutesToTheMapOrTheChat() {
        // Driver 1 bids on request 1001 before the home screen starts, so the app finds an active
        // bid on startup.
        JsonObject bid = server.call("makeBid", json("{driver_id:1, req_id:'1001', amount:20}"), "en").getAsJsonObject("body");
        MainActivity main = startHome();
        Intent[] next = new Intent[1];
        waitFor("the map screen", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(MapActivity.class.getName(), next[0].getComponent().getClassName());
        // The app routes straight to the map for that request and starts the location service.
        assertEquals("64b7f0a1c2d3e4f500000001", next[0].getStringExtra("request_id"));
        assertEquals(MyLocationService.class.getName(), startedService());

        // After the bid is accepted through the server's control call, a fresh home screen routes
        // to the chat instead.
        server.control("acceptBid", json("{bid_id:'" + bid.getAsJsonObject("bid").get("_id").getAsString() + "'}"));
        MainActivity again = startHome();
        waitFor("the chat screen", () -> (next[0] = shadowOf(again).getNextStartedActivity()) != null);
        assertEquals(ChatActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void slidingGoesOnlineAndOffline() {
        MainActivity main = startHome();
        View offline = main.findViewById(R.id.offline_view);
        SlideToActView slider = main.findViewById(R.id.swipe_button);
        // Driver 1 starts offline, so the offline view shows and the slider offers to go online.
        waitFor("the offline state", () -> offline.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.go_online), slider.getText().toString());

        slide(main);
        waitFor("going online", () -> offline.getVisibility() == View.GONE);
        assertEquals(main.getString(R.string.go_offline), slider.getText().toString());
        // Going online fills the nearby-request list; four of the visible texts start with # and
        // are order numbers.
        assertEquals(4, rows(main, R.id.recycle_view, 4).stream().filter(t -> t.startsWith("#")).count());
        assertEquals(MyLocationService.class.getName(), startedService());

        // Sliding again goes offline, restores the go-online label and stops the location service.
        slide(main);
        waitFor("going offline", () -> offline.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.go_online), slider.getText().toString());
        assertEquals(MyLocationService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void refusedGoOnlineResetsTheSliderAndShowsWhy() {
        // Driver 3 replaces driver 1; the server refuses to put this account online.
        logIn(3);
        MainActivity main = startHome();
        SlideToActView slider = main.findViewById(R.id.swipe_button);
        waitFor("the slider", () -> slider.getVisibility() == View.VISIBLE);
        slide(main);
        waitFor("the message", () -> texts(main.getWindow().getDecorView()).contains("Your account is not active"));
        // After the refusal the slider is reset rather than left completed, and no location
        // service is started.
        assertFalse(slider.isCompleted());
        assertEquals(main.getString(R.string.go_online), slider.getText().toString());
        assertNull(startedService());
    }

    @Test
    public void goingOnlineOrOfflineThatCannotReachTheServerClosesTheLoader() {
        // The first pass starts offline and slides to go online; the second logs in again, is put
        // online through the server, and slides to go offline.
        for (boolean online : new boolean[] {false, true}) {
            if (online) {
                logIn(1);
                server.call("goOnline", json("{driver_id:1}"), "en");
            }
            MainActivity main = startHome();
            View offline = main.findViewById(R.id.offline_view);
            waitFor("the state", () -> offline.getVisibility() == (online ? View.GONE : View.VISIBLE));
            // The server is stopped so the slide's request fails; the port is kept so the
            // restarted server answers at the same address.
            int port = server.port();
            server.stop();
            slide(main);
            android.app.Dialog loader = ShadowDialog.getLatestDialog();
            // The latest dialog is the loader, not an error alert; the failed request must still
            // close it.
            assertFalse(loader instanceof AlertDialog);
            waitFor("the loader to close", () -> !loader.isShowing());
            // The restarted server is assigned to the inherited field so later calls and teardown
            // use it.
            server = StubServer.start(port);
        }
    }

    @Test
    public void nearbyRequestsOpenTheirDetailsAndTheMap() {
        server.call("goOnline", json("{driver_id:1}"), "en");
        MainActivity main = startHome();
        List<String> rows = rows(main, R.id.recycle_view, 4);
        // nearest store first; the driver's distance comes from getETA per row
        assertEquals("Jarir Bookstore", rows.get(0));
        // Distances load after the rows through per-row calls, so the test keeps idling until the
        // first one appears.
        waitFor("the distances", () -> {
            idle(20);
            return texts(main.findViewById(R.id.recycle_view)).contains("0.48 km (1.0 min)");
        });
        assertTrue(rows.contains("8.07 km (16.0 min)"));

        ((RecyclerView) main.findViewById(R.id.recycle_view)).getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(RequestDetailActivity.class.getName(), open.getComponent().getClassName());
        RequestDetailActivity detail = Robolectric.buildActivity(RequestDetailActivity.class, open).setup().get();
        waitFor("the details", () -> detail.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        List<String> shown = texts(detail.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("#1004", detail.getString(R.string.card), "Notebook A4")));
        // Next starts the map with the request id and the loaded details passed on as an extra.
        detail.findViewById(R.id.tvNext).performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("64b7f0a1c2d3e4f500000004", map.getStringExtra("request_id"));
        assertTrue(map.hasExtra("requestDetailResponse"));

        // From a fix far from the stores no request is listed and the empty view shows.
        fixAt(21.5433, 39.1728);
        MainActivity far = startHome();
        waitFor("the empty view", () -> far.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void bonusPlansShowProgressAndDates() {
        // Two bonus plans are listed, with trips done out of the target and the plan's date range.
        List<String> rows = rows(startHome(), R.id.rv_bonus_plans, 2);
        assertTrue(rows.toString(), rows.containsAll(List.of("0/20", "Complete 20 trips and get 100 SR", "01 Jan 2025 to 31 Dec 2035")));
    }

    @Test
    public void locationServiceSendsThePositionAndAlertsNewRequests() {
        TestScheduler clock = new TestScheduler();
        // The computation scheduler becomes a test clock, so the service's periodic work runs only
        // when the clock is advanced, and new-thread work runs inline on the caller.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> Schedulers.trampoline());
        server.call("goOnline", json("{driver_id:1}"), "en");
        MainActivity main = startHome();
        rows(main, R.id.recycle_view, 4);
        Intent start = shadowOf(context).getNextStartedService();
        // The service is built from the intent MainActivity started when the driver was online,
        // then given a start command by hand.
        ServiceController<MyLocationService> service = Robolectric.buildService(MyLocationService.class, start).create().startCommand(0, 1);
        try {
            idle(100);
            // Advancing 20 seconds fires the position update: the geohash goes to g, the latitude
            // and longitude pair to l, and a positive time to updated_at.
            clock.advanceTimeBy(20, TimeUnit.SECONDS);
            waitFor("the position in Firebase", () -> server.db("drivers/1/g").isJsonPrimitive());
            assertEquals(new GeoHash(new GeoLocation(24.7136, 46.6753)).getGeoHashString(), server.db("drivers/1/g").getAsString());
            assertEquals("[24.7136,46.6753]", server.db("drivers/1/l").toString());
            assertTrue(server.db("drivers/1/updated_at").getAsLong() > 0);

            // A new nearby request makes the server push to the device; the service then posts
            // notification 236, the list grows to five rows and new_request goes back to 0.
            server.control("newRequest", json("{store_name:'Herfy Olaya', store_lat:24.71, store_lng:46.68}"));
            NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            waitFor("the new-order notification", () -> shadowOf(notifications).getNotification(236) != null);
            assertEquals(context.getString(R.string.new_request),
                    shadowOf(notifications).getNotification(236).extras.getString(Notification.EXTRA_TITLE));
            assertTrue(rows(main, R.id.recycle_view, 5).contains("Herfy Olaya"));
            waitFor("the flag reset", () -> server.db("drivers/1/new_request").getAsInt() == 0);
            // the token MainActivity sent is the one the server pushes to
            assertEquals("fcm-1", server.takePushes().get(0).get("token").getAsString());

            // a new token from Firebase Messaging replaces it
            RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
            // With IO work running inline, the new token is sent before the next request, so that
            // push goes to fcm-2.
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-2");
            server.control("newRequest", json("{store_name:'Kudu Olaya'}"));
            assertEquals("fcm-2", server.takePushes().get(0).get("token").getAsString());
        } finally {
            // Destroying the service in finally stops its timers even when an assertion fails.
            service.destroy();
        }
    }
}
