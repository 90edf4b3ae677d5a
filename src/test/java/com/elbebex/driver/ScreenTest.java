/*
 * Base class for screen tests. Before each test it installs a new event bus, logs in driver 1,
 * grants location permissions and sets a fixed location. It records every activity started through
 * launch and, after the test, closes any still alive, newest first. It also gives helpers that
 * call app endpoints on the stub server for driver 1 and read the result.
 */
package com.elbebex.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import com.elbebex.driver.responsemodel.UserLocation;
import com.elbebex.driver.utils.Utils;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Logged-in driver 1 with a last fix; screens started here are closed after the test. */
public abstract class ScreenTest extends AppTest {
    protected static final String REQ = "64b7f0a1c2d3e4f500000001"; // order 1001, cash, limits 10-25
    protected final ElbeBexApplication context = (ElbeBexApplication) RuntimeEnvironment.getApplication();
    /**
     * Controllers in launch order; closeScreens walks them in reverse.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void loggedInWithAFix() {
        // A fresh process has a fresh default bus: screens left by earlier tests must not get this test's events.
        context.setEventBus(EventBus.builder().build());
        // logIn comes from AppTest and stores driver 1 as the logged-in driver.
        logIn(1);
        // Both location permissions are granted so that screens needing them do not stop at a
        // permission prompt.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        context.setUserLocation(new UserLocation(24.7136, 46.6753));
    }

    @After
    public void closeScreens() {
        // Reversing closes the most recently launched screen first, which matches the order in
        // which activities are normally finished.
        Collections.reverse(started);
        // Screens that a test already destroyed are skipped, so each controller is destroyed at
        // most once.
        for (ActivityController<?> c : started) if (!c.get().isDestroyed()) c.pause().stop().destroy();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so it is visible and ready
        // for input when returned.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    /**
     * Reads kv as key, value pairs and turns each value into a string: args("amount", 20.0) gives
     * {"amount":"20.0"}. An odd number of arguments throws on the missing value.
     */
    protected static JsonObject args(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
        return o;
    }

    /** An app endpoint called by the server's Java API for driver 1; fails the test on a refusal. */
    protected JsonObject call(String endpoint, Object... kv) {
        JsonObject out = server.call(endpoint, args(kv), "en");
        // An output_code of 1 means the call succeeded; the full response is the failure message,
        // so a refusal shows its reason.
        assertEquals(out.toString(), 1, out.get("output_code").getAsInt());
        return out.getAsJsonObject("body");
    }

    protected String makeBid(double amount) {
        // Returns the id of the new bid, read from body.bid._id.
        return call("makeBid", "driver_id", 1, "req_id", REQ, "amount", amount).getAsJsonObject("bid").get("_id").getAsString();
    }

    /**
     * Returns the class name of an explicit intent, the action of an implicit one, or null if
     * nothing was started. Robolectric removes the intent it returns, so two calls report two
     * different starts.
     */
    protected static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }
}
