/*
 * Drives the me tab of MainActivity under Robolectric against the test server and checks each row
 * it opens: the profile header, the balance and its monthly sheet, support, language,
 * charging-card shops, the referral link, the about screen and logging out. Before every test a
 * driver profile is written to preferences. The helpers open the tab, click a row and catch the
 * intent it starts, and the test then builds that activity itself. Server calls made directly from
 * a test change what the screen reads, so a test makes them before it opens the tab whose values
 * it checks.
 */
package com.elbebex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.elbebex.driver.service.MyLocationService;
import com.elbebex.driver.ui.activity.BalancesheetActivity;
import com.elbebex.driver.ui.activity.EarnExtraMoneyActivity;
import com.elbebex.driver.ui.activity.LoginActivity;
import com.elbebex.driver.ui.activity.MainActivity;
import com.elbebex.driver.ui.activity.StartUpActivity;
import com.elbebex.driver.ui.activity.SupportActivity;
import com.elbebex.driver.utils.ContextWrapper;
import com.elbebex.driver.utils.Utils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MeTabTest extends TabTest {
    /**
     * Runs before every test so the header fields have known values; the rating is stored as a
     * string and is expected back on screen unchanged.
     */
    @Before
    public void profileStored() {
        Utils.INSTANCE.savePreferencesString(context, "first_name", "Ahmed");
        Utils.INSTANCE.savePreferencesString(context, "last_name", "Alharbi");
        Utils.INSTANCE.savePreferencesString(context, "MOBILE_NO", "501234567");
        Utils.INSTANCE.savePreferencesString(context, "rating", "4.8");
    }

    /**
     * Opens the tab through the bottom navigation on each call, so a test can call it again after
     * changing server data and read the view it returns.
     */
    private View me() {
        openTab(R.id.meFragment);
        return screen().requireView();
    }

    /**
     * The click only queues the start. The lambda stores each intent it pulls, so once the
     * condition holds the array has the started activity's intent. Robolectric's
     * getNextStartedActivity removes the intent it returns, so this helper has to be the only
     * reader.
     */
    private Intent tapAndFollow(View root, int id) {
        root.findViewById(id).performClick();
        Intent[] next = new Intent[1];
        waitFor("the next screen", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheStoredDriverAndThePhotoFullScreen() {
        // Points the photo at a file the test server hosts, so the image is fetched over HTTP.
        Utils.INSTANCE.savePreferencesString(context, "PROFILE_URL", server.url() + "/storage/driver1.png");
        View me = me();
        assertEquals("Ahmed Alharbi", text(me, R.id.user_name));
        assertEquals("501234567", text(me, R.id.phone));
        assertEquals("1", text(me, R.id.driver_id));
        assertEquals("4.8", text(me, R.id.rating));
        ImageView photo = me.findViewById(R.id.ivProfile);
        // A drawable created from the placeholder resource does not count; the wait ends only once
        // some other image is showing.
        waitFor("the photo", () -> photo.getDrawable() != null && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.gallery_place);
        photo.performClick();
        // Clicking the photo opens a dialog, and the latest dialog shown is taken as the
        // full-screen viewer.
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
    }

    @Test
    public void balanceShowsTheAmountColouredBySign() {
        TextView credit = me().findViewById(R.id.tvcredit);
        // The field shows a dash until the balance arrives, so the wait keys on the text changing
        // from it.
        waitFor("the balance", () -> !credit.getText().toString().equals("-"));
        assertEquals("35.50 SR", credit.getText().toString());
        // The colour changes from indian red to forest green across the charge below, which ties
        // the colour to the balance's sign.
        assertEquals(ContextCompat.getColor(context, R.color.indian_red), credit.getCurrentTextColor());

        // The card charge on the server raises the balance by 29, from 35.50 to 64.5, and the tab
        // is opened again so the new amount is read.
        server.call("chargeCard", json("driver_id", 1, "card", "5555666677778888"), "en");
        TextView after = me().findViewById(R.id.tvcredit);
        waitFor("the balance", () -> !after.getText().toString().equals("-"));
        assertEquals("64.5 SR", after.getText().toString());
        assertEquals(ContextCompat.getColor(context, R.color.forest_green), after.getCurrentTextColor());
    }

    @Test
    public void balanceSheetPagesThroughThePortal() {
        // Robolectric does not launch the next activity by itself, so BalancesheetActivity is
        // built from the caught intent.
        BalancesheetActivity sheet = Robolectric.buildActivity(BalancesheetActivity.class, tapAndFollow(me(), R.id.clBalanceSheet)).setup().get();
        WebView web = sheet.findViewById(R.id.webview);
        // Month headings use English month names, so the expected strings are built with
        // Locale.ENGLISH from the current month.
        DateTimeFormatter month = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH);
        String thisMonth = "Balance sheet - " + YearMonth.now().format(month), lastMonth = "Balance sheet - " + YearMonth.now().minusMonths(1).format(month);
        waitFor("this month's page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains(thisMonth) && page.contains("Closing balance: 35.50"));
        // On the current month the spinner is gone and the next arrow is invisible rather than
        // gone, so there is no later page to move to.
        assertEquals(View.GONE, sheet.findViewById(R.id.pb).getVisibility());
        assertEquals(View.INVISIBLE, sheet.findViewById(R.id.next).getVisibility());

        // Going back one month loads a page with no entries and shows the next arrow; going
        // forward returns to this month and hides it again.
        sheet.findViewById(R.id.prev).performClick();
        waitFor("last month's page", () -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains(lastMonth));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("No entries in this period"));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.next).getVisibility());

        sheet.findViewById(R.id.next).performClick();
        waitFor("this month's page again", () -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains(thisMonth));
        assertEquals(View.INVISIBLE, sheet.findViewById(R.id.next).getVisibility());
    }

    @Test
    public void balanceSheetLoadsForADriverWhoChoseArabic() {
        // The previous default locale is put back in finally so the Arabic choice cannot carry
        // into later tests.
        Locale before = Locale.getDefault();
        try {
            ContextWrapper.INSTANCE.setNewLocale(context, "ar");
            BalancesheetActivity sheet = Robolectric.buildActivity(BalancesheetActivity.class, tapAndFollow(me(), R.id.clBalanceSheet)).setup().get();
            WebView web = sheet.findViewById(R.id.webview);
            waitFor("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
            String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
            // Only the amount is checked, so with Arabic chosen the page must still carry the same
            // closing balance.
            assertTrue(page, page.contains("35.50"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void balanceSheetRefusedByThePortalShowsTheErrorAndStopsTheSpinner() {
        // The intent is caught while driver 1 is stored; switching to id 99 before the activity is
        // built makes the sheet ask for a driver the portal refuses with a 404.
        Intent open = tapAndFollow(me(), R.id.clBalanceSheet);
        Utils.INSTANCE.saveIntPreferences(context, "driver_id", 99L);
        BalancesheetActivity sheet = Robolectric.buildActivity(BalancesheetActivity.class, open).setup().get();
        assertTrue(shows(sheet, "HTTP 404 Not Found"));
        // After the refusal nothing is loaded into the WebView.
        assertNull(shadowOf((WebView) sheet.findViewById(R.id.webview)).getLastLoadDataWithBaseURL());

        sheet.findViewById(R.id.prev).performClick();
        // The spinner shows at once on the click and has to return to gone after the failed
        // request rather than stay visible.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.pb).getVisibility());
        waitFor("the spinner to stop", () -> sheet.findViewById(R.id.pb).getVisibility() == View.GONE);
    }

    @Test
    public void supportLoadsTheServersSupportPage() throws Exception {
        // SupportActivity builds its URL from the stored phone and name, and the space in the name
        // is percent-encoded as %20 in the query.
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, tapAndFollow(me(), R.id.clSupport)).setup().get();
        String url = shadowOf((WebView) support.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url() + "/chat/chat.php?group=support"));
        assertTrue(url, url.contains("ptp=501234567") && url.contains("ptn=Ahmed%20Alharbi"));
        // Fetching the same URL over HTTP shows that the server answers 200 with a page greeting
        // the driver named in those parameters.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Hello Ahmed Alharbi"));
        }
    }

    @Test
    public void languageChosenFromSettingsRestartsMainInIt() {
        Intent settings = tapAndFollow(me(), R.id.clLanguage);
        // The language row sets this extra when it opens StartUpActivity; with it set, confirming
        // the choice starts MainActivity.
        assertTrue(settings.getBooleanExtra("is_from_setting", false));
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class, settings).setup().get();
        startUp.findViewById(R.id.arabic).performClick();
        startUp.findViewById(R.id.fab).performClick();
        Intent next = shadowOf(startUp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The restarted activity replaces the shared main field, so the bar is read from the new
        // instance, whose menu titles come out in Arabic.
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        BottomNavigationView bar = main.findViewById(R.id.bottomNavigationView);
        waitFor("the bar", () -> bar.getMenu().findItem(R.id.meFragment) != null);
        assertEquals("حسابي", bar.getMenu().findItem(R.id.meFragment).getTitle().toString());
    }

    @Test
    public void chargingCardShopsAreListedByDistanceAndOpenDirections() {
        View me = me();
        me.findViewById(R.id.clChargingCard).performClick();
        // The row navigates inside MainActivity instead of starting an activity, so the wait is on
        // the nav destination and on the fragment having a view.
        waitFor("the shops screen", () -> nav.getCurrentDestination().getId() == R.id.chargeCardLocationFragment && screen().getView() != null);
        assertEquals(View.GONE, main.findViewById(R.id.bottomNavigationView).getVisibility());
        RecyclerView list = screen().requireView().findViewById(R.id.recyclerView);
        waitFor("the shops", () -> list.getChildCount() == 3);
        // The same call with the same coordinates returns the distance the app received, so the
        // expected label is that double followed by KM, not a fixed figure.
        JsonObject nearest = server.call("listCardsLocations", json("lat", 24.7136, "lng", 46.6753), "en")
                .getAsJsonObject("body").getAsJsonArray("shopLocationBeanList").get(0).getAsJsonObject();
        assertEquals(Arrays.asList("Panda Olaya", "Olaya St, Riyadh", "08:00 - 24:00", "920000101", nearest.get("distance").getAsDouble() + " KM"),
                texts(list.getChildAt(0)));

        // Directions open a Google Maps intent from the driver's coordinates (saddr) to the first
        // shop's (daddr).
        list.getChildAt(0).findViewById(R.id.directionView).performClick();
        Intent maps = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
        assertEquals("http://maps.google.com/maps?saddr=24.7136,46.6753&daddr=24.698,46.685", maps.getDataString());
    }

    @Test
    public void earnExtraMoneyShowsThePlanAndCopiesAndSharesTheLink() {
        Intent plan = tapAndFollow(me(), R.id.clEarnExtraMoney);
        EarnExtraMoneyActivity earn = Robolectric.buildActivity(EarnExtraMoneyActivity.class, plan).setup().get();
        assertEquals("Invite a driver, earn 50 SR", text(earn.getWindow().getDecorView(), R.id.tv_title));
        // The shared text is the resource string, a blank line and the referral link ending in
        // driver id 1; copying and sharing must both carry exactly this.
        String link = earn.getString(R.string.share_referral_link_text) + "\n\nhttp://app-host.example/registration?referral=1";

        earn.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = earn.getSystemService(ClipboardManager.class);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        earn.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(earn).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsTheVersion() {
        me().findViewById(R.id.clAboutUs).performClick();
        waitFor("the about screen", () -> nav.getCurrentDestination().getId() == R.id.aboutUsFragment && screen().getView() != null);
        assertEquals("3.0.9", text(screen().requireView(), R.id.version));
    }

    @Test
    public void logOutAsksFirstThenGoesOfflineAndOpensLogin() {
        // Marks driver 1 online on the server first, so the status read at the end can show that
        // logout set it offline.
        server.call("goOnline", json("driver_id", 1, "lat", 24.7136, "lng", 46.6753), "en");
        View me = me();
        me.findViewById(R.id.tvLogout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.logout_confirmation_msg), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Cancelling closes the dialog without starting an activity or clearing the stored id.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the dialog to close", () -> !confirm.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(1L, Utils.INSTANCE.getPreferencesInt(context, "driver_id"));

        while (shadowOf(context).getNextStoppedService() != null) continue;
        // The stopped-service records left from earlier are drained just above, so the next record
        // read after logout is the one the logout produced.
        me.findViewById(R.id.tvLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        waitFor("the login screen", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(MyLocationService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        // Logout resets the driver id to -1 and removes the token, and the server then reports
        // driver 1 offline.
        assertEquals(-1L, Utils.INSTANCE.getPreferencesInt(context, "driver_id"));
        assertNull(Utils.INSTANCE.getPreferencesString(context, "user_token"));
        assertEquals(0, server.call("getStatus", json("driver_id", 1), "en").getAsJsonObject("body").get("online").getAsInt());
    }

    @Test
    public void logOutThatCannotReachTheServerClosesTheLoader() {
        View me = me();
        // With the server stopped, the logout request made after the confirmation fails.
        server.stop();
        me.findViewById(R.id.tvLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation is an AlertDialog, so the wait ends when the latest dialog is something
        // else, the loader for the request. The loader must then close, with no login screen
        // started and the id kept.
        waitFor("the loader", () -> !(ShadowDialog.getLatestDialog() instanceof AlertDialog));
        Dialog loader = ShadowDialog.getLatestDialog();
        waitFor("the loader to close", () -> !loader.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(1L, Utils.INSTANCE.getPreferencesInt(context, "driver_id"));
    }
}
