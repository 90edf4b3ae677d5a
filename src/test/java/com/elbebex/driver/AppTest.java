package com.elbebex.driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import com.elbebex.driver.utils.Utils;
import com.google.gson.JsonPrimitive;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.server.StubServer;

/** Starts the replacement server from stubs/ for each test and points the app's server setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start(0);
        System.setProperty("elbebex.server", server.url());
    }

    /**
     * The material SnackbarManager is a static singleton that outlives a test: a snackbar still up when an earlier test
     * ended could hold it, and the next snackbar would wait behind it for good. Each test starts with a fresh one.
     */
    @Before
    public void freshSnackbarManager() throws ReflectiveOperationException {
        Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A logged-in driver as the login screen leaves one: id and session token, the same token in the database. */
    protected void logIn(long driverId) {
        Context context = RuntimeEnvironment.getApplication();
        Utils.INSTANCE.saveIntPreferences(context, "driver_id", driverId);
        Utils.INSTANCE.savePreferencesString(context, "user_token", "token-" + driverId);
        server.dbSet("drivers/" + driverId + "/user_token", new JsonPrimitive("token-" + driverId));
    }

    /** The location permissions granted and the GPS on, its last fix here. */
    protected static void fixAt(double lat, double lng) {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Runs the main looper until the condition holds: the app's calls answer on other threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whether a snackbar with this text comes up. The main looper's clock is moved on in small steps (3 s at most, less
     * than a snackbar's time on screen) so that snackbar animations run, then the reply is waited for.
     */
    protected static boolean shows(Activity activity, String text) {
        long end = System.currentTimeMillis() + 15000;
        for (int i = 0; System.currentTimeMillis() < end; i++) {
            if (texts(activity.findViewById(android.R.id.content)).contains(text)) return true;
            if (i < 30) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            else waitFor("a moment", () -> true);
        }
        System.out.println("no snackbar \"" + text + "\" within 15 s; on screen: " + texts(activity.findViewById(android.R.id.content)));
        return false;
    }

    /** The texts of the visible views under the root, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
        }
        return out;
    }
}
