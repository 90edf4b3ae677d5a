/*
 * Tests the path from app start to the first real screen. The splash screen routes by what is
 * stored, a refused version gets a dialog that cannot be dismissed, picking Arabic opens an Arabic
 * login, and a no-internet dialog follows the network state. Network changes are simulated by
 * setting the active network info on the shadow ConnectivityManager and calling each callback the
 * app has registered. The server is stopped and restarted on the same port to match.
 */
package com.elbebex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import com.elbebex.driver.ui.activity.LoginActivity;
import com.elbebex.driver.ui.activity.MainActivity;
import com.elbebex.driver.ui.activity.SplashActivity;
import com.elbebex.driver.ui.activity.StartUpActivity;
import com.elbebex.driver.ui.fragment.LoginFragment;
import com.elbebex.driver.utils.Utils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubs.server.StubServer;

public class StartPathTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh splash screen on each call, so each call sees the preferences as they are at
     * that moment. Returns the class name of the activity it starts.
     */
    private String routedFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] started = new Intent[1];
        waitFor("the splash screen to route", () -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return started[0].getComponent().getClassName();
    }

    @Test
    public void versionCheckRoutesByTheStoredState() {
        // With nothing stored, the app starts at language selection.
        assertEquals(StartUpActivity.class.getName(), routedFromSplash());

        Utils.INSTANCE.savePreferencesBoolean(context, "is_language_selected", true);
        assertEquals(LoginActivity.class.getName(), routedFromSplash());

        // The language flag from the step above is still set, so driver_id alone is what moves the
        // route from login to the main screen; the order of these steps matters.
        Utils.INSTANCE.saveIntPreferences(context, "driver_id", 1L);
        assertEquals(MainActivity.class.getName(), routedFromSplash());
    }

    @Test
    public void refusedVersionShowsTheUpdateDialog() {
        // The stub server now refuses the app's version, so the splash screen must stop at the
        // update dialog.
        server.setMinVersion("4.0.0");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.please_update_your_app),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog cannot be cancelled and the splash screen starts nothing, so the user cannot
        // get past an outdated version.
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void choosingArabicOpensTheLoginScreenInArabic() {
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        // Choosing Arabic only marks the choice; fab confirms it, stores the flag and starts
        // login.
        startUp.findViewById(R.id.arabic).performClick();
        startUp.findViewById(R.id.fab).performClick();
        assertTrue(Utils.INSTANCE.getPreferencesBoolean(context, "is_language_selected"));
        Intent next = shadowOf(startUp).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // Login is launched with the very intent StartUpActivity sent, so the language it set
        // carries over.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        waitFor("the login fragment", () -> login.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof LoginFragment));
        assertNotNull(login.findViewById(R.id.edtMobile));
        assertEquals("تسجيل الدخول", ((TextView) login.findViewById(R.id.btnLogin)).getText().toString());
    }

    @Test
    public void noInternetDialogShowsWhileOfflineAndClosesWhenBack() {
        // The controller is kept so that the screen can be destroyed at the end, which ends its
        // network watch.
        ActivityController<StartUpActivity> startUp = Robolectric.buildActivity(StartUpActivity.class).setup();
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // The port is saved so that the restarted server at the end listens on the same port as
        // before.
        int port = server.port();
        server.stop();
        // The server stops first, so anything the app tries while offline really fails.
        setNetwork(manager, NetworkInfo.State.DISCONNECTED);
        waitFor("the no-internet dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.no_internet_connection),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        server = StubServer.start(port);
        setNetwork(manager, NetworkInfo.State.CONNECTED);
        // Reconnecting and restarting the server must close the same dialog.
        waitFor("the dialog to close", () -> !dialog.isShowing());

        startUp.pause().stop().destroy();
        // Destroying the screen must unregister its callback; an empty list shows that the watch
        // does not outlive the screen.
        waitFor("the watch to end with the screen", () -> shadowOf(manager).getNetworkCallbacks().isEmpty());
    }

    private static void setNetwork(ConnectivityManager manager, NetworkInfo.State state) {
        // Sets the active network to Wi-Fi in the given state. Then every callback registered at
        // that moment gets onAvailable or onLost, each with the same simulated network 1.
        // Callbacks registered later are not told.
        boolean connected = state == NetworkInfo.State.CONNECTED;
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            if (connected) callback.onAvailable(ShadowNetwork.newInstance(1));
            else callback.onLost(ShadowNetwork.newInstance(1));
        }
    }
}
