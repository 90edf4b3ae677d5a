/*
 * Base for tests of MainActivity's bottom-bar tabs. Before each test it logs in driver 1 and sets
 * a location fix. openTab launches MainActivity and waits for its navigation graph to reach a
 * start screen. It then selects the bottom-bar item and waits until that destination's fragment
 * has a view. screen returns the fragment of whatever destination is current; it and tests reading
 * main or nav need openTab to have run first.
 */
package com.elbebex.driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import com.elbebex.driver.ui.activity.MainActivity;
import com.elbebex.driver.utils.Utils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Driver 1 logged in with a GPS fix (as MainScreenTest); opens a bottom-bar tab of MainActivity. */
public abstract class TabTest extends AppTest {
    protected final Application context = RuntimeEnvironment.getApplication();
    /**
     * Both fields stay null until openTab sets them, and each call to openTab replaces them.
     */
    protected MainActivity main;
    protected NavController nav;

    @Before
    public void loggedInWithAFix() {
        logIn(1);
        // The fixed location, from AppTest, gives location-dependent screens a position from the
        // start.
        fixAt(24.7136, 46.6753);
    }

    /** Starts MainActivity to home, then taps the bottom-bar item. */
    protected void openTab(int itemId) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        nav = host.getNavController();
        // The nav controller has no destination until its graph has been set, so selecting a tab
        // any earlier could be lost.
        waitFor("the home screen", () -> nav.getCurrentDestination() != null);
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(itemId);
        // The destination id changes before the tab's fragment creates its view, so the test waits
        // for both.
        waitFor("the tab", () -> nav.getCurrentDestination().getId() == itemId && screen().getView() != null);
    }

    /** The fragment of the current destination. */
    protected Fragment screen() {
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // NavHostFragment makes the current destination's fragment its primary navigation
        // fragment, so this follows every navigation.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Like ScreenTest.args, but numbers stay JSON numbers: json("amount", 20) gives {"amount":20}.
     * Any other value, including a boolean, becomes a string.
     */
    protected static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else o.addProperty((String) kv[i], String.valueOf(v));
        }
        return o;
    }
}
