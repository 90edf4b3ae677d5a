package com.elbebex.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import androidx.navigation.fragment.NavHostFragment;
import com.elbebex.driver.ui.activity.MainActivity;
import com.elbebex.driver.utils.Utils;
import com.google.gson.JsonPrimitive;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainScreenTest extends AppTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void loggedInWithAFix() {
        Utils.INSTANCE.saveIntPreferences(context, "driver_id", 1L);
        Utils.INSTANCE.savePreferencesString(context, "user_token", "token-1");
        server.dbSet("drivers/1/user_token", new JsonPrimitive("token-1"));
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(24.7136);
        fix.setLongitude(46.6753);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void firstFixBuildsTheNavigationWithHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        waitFor("the home screen", () -> host.getNavController().getCurrentDestination() != null);
        assertEquals(R.id.homeFragment, host.getNavController().getCurrentDestination().getId());
        assertEquals(24.7136, ((ElbeBexApplication) context).getUserLocation().getLatitude(), 1e-6);
    }
}
