/*
 * Tests bidding end to end against the stub server that AppTest starts. MapActivity is opened
 * either through RequestDetailActivity or directly with only a request id. The bid sheet is driven
 * by typing into edtVisitCost and clicking btnSubmitBid, and the results are checked both on
 * screen and through the server's getActiveBid record. The push tests register a device token with
 * MyFirebaseMessagingService, let the server queue pushes through its control calls, then feed
 * those pushes back into the service. They then check the notification and the next activity
 * started. Every wait goes through waitFor, because the app's replies arrive on other threads and
 * only land once the main looper runs.
 */
package com.elbebex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.elbebex.driver.service.MyFirebaseMessagingService;
import com.elbebex.driver.ui.activity.ChatActivity;
import com.elbebex.driver.ui.activity.MainActivity;
import com.elbebex.driver.ui.activity.MapActivity;
import com.elbebex.driver.ui.activity.RequestDetailActivity;
import com.elbebex.driver.ui.fragment.SubmitBidFragment;
import com.elbebex.driver.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 14-18 and 35-36: bidding on a request in MapActivity and SubmitBidFragment, and the pushes. */
public class BiddingTest extends ScreenTest {

    /**
     * Asks the server for driver 1's active bid, so tests check what was stored rather than what
     * the screen shows; callers read its "bid" object and its "bis_exists" flag.
     */
    private JsonObject activeBid() {
        return call("getActiveBid", "driver_id", 1);
    }

    /** RequestDetailActivity loads the request; its tvNext starts MapActivity with the request in the intent. */
    private MapActivity mapFromDetail() {
        RequestDetailActivity detail = launch(RequestDetailActivity.class,
                new Intent(context, RequestDetailActivity.class).putExtra("request_id", REQ));
        // tvNext is clicked only once it is visible, which happens after the request details have
        // come back.
        waitFor("the request details", () -> detail.findViewById(R.id.tvNext).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.tvNext).performClick();
        // Robolectric only records the started intent, so MapActivity is launched by hand with
        // that same intent and receives exactly the extras RequestDetailActivity packed.
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        MapActivity map = launch(MapActivity.class, next);
        // btnAddBid being visible marks the state where the driver has no bid on this request yet.
        waitFor("the add-bid state", () -> visible(map, R.id.btnAddBid));
        return map;
    }

    /** HomeFragment starts MapActivity with only the request id when the active bid has bids. */
    private MapActivity mapFromHome() {
        // Only the request id is passed, so the map must fetch the existing bid itself; btnEditBid
        // showing marks that it did.
        MapActivity map = launch(MapActivity.class, new Intent(context, MapActivity.class).putExtra("request_id", REQ)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        waitFor("the bid state", () -> visible(map, R.id.btnEditBid));
        return map;
    }

    private static boolean visible(MapActivity map, int id) {
        return map.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static View sheet(MapActivity map) {
        // A sheet that is no longer added counts as closed, so this returns null after the sheet
        // dismisses itself.
        SubmitBidFragment sheet = (SubmitBidFragment) map.getSupportFragmentManager().findFragmentByTag("SubmitBidBottomSheet");
        return sheet == null || !sheet.isAdded() ? null : sheet.getView();
    }

    private static View openSheet(MapActivity map, int button) {
        map.findViewById(button).performClick();
        // The sheet is added through the fragment manager, so it is looked up only after the
        // looper has run.
        waitFor("the bid sheet", () -> sheet(map) != null);
        return sheet(map);
    }

    private static String error(View sheet) {
        // The validation message is set on the TextInputLayout tilVisitCost, not on the EditText
        // inside it.
        CharSequence e = ((TextInputLayout) sheet.findViewById(R.id.tilVisitCost)).getError();
        return e == null ? null : e.toString();
    }

    private static void enter(View sheet, String amount) {
        ((EditText) sheet.findViewById(R.id.edtVisitCost)).setText(amount);
        sheet.findViewById(R.id.btnSubmitBid).performClick();
    }

    private static String amount(MapActivity map) {
        return ((TextView) map.findViewById(R.id.bid_amount)).getText().toString();
    }

    @Test
    public void mapShowsTheRequestToBidOn() {
        MapActivity map = mapFromDetail();
        assertTrue(visible(map, R.id.submit_a_bid));
        assertEquals(View.GONE, map.findViewById(R.id.btnEditBid).getVisibility());
        // Markers are added after the map loads; the store is expected first and the client
        // second.
        waitFor("the markers", () -> map.getMMap().getMarkers().size() == 2);
        List<LatLng> at = map.getMMap().getMarkers().stream().map(Marker::getPosition).collect(Collectors.toList());
        assertEquals(new LatLng(24.7011, 46.6853), at.get(0)); // store
        assertEquals(new LatLng(24.7035, 46.7012), at.get(1)); // client
    }

    @Test
    public void submittedBidSwitchesTheMapToTheBidState() {
        MapActivity map = mapFromDetail();
        enter(openSheet(map, R.id.btnAddBid), "20");
        waitFor("the bid state", () -> visible(map, R.id.btnEditBid) && visible(map, R.id.cancel_bid));
        assertNull(sheet(map));
        // The entered "20" comes back as "20.0 SR", that is, the amount as a double with the
        // currency suffix.
        assertEquals("20.0 SR", amount(map));
        assertEquals(View.GONE, map.findViewById(R.id.btnAddBid).getVisibility());
        assertTrue(shows(map, "Your bid was submitted"));
        assertEquals(20.0, activeBid().getAsJsonObject("bid").get("amount").getAsDouble(), 0);
    }

    @Test
    public void amountMissingOrOutsideTheLimitsIsRefusedAndNothingIsSent() {
        MapActivity map = mapFromDetail();
        View sheet = openSheet(map, R.id.btnAddBid);
        enter(sheet, "");
        assertEquals(map.getString(R.string.please_enter_amount), error(sheet));
        // A lone "." counts as no amount, the same as empty text.
        enter(sheet, ".");
        assertEquals(map.getString(R.string.please_enter_amount), error(sheet));
        // With limits of 10 to 25, both 9 and 26 get the same range message.
        enter(sheet, "9");
        assertEquals("The bid must be from 10.00 to 25.00", error(sheet));
        enter(sheet, "26");
        assertEquals("The bid must be from 10.00 to 25.00", error(sheet));
        // waitFor with a condition that always holds just idles the main looper once, so any
        // request a click had started would be under way before the server is checked.
        waitFor("the clicks to settle", () -> true);
        assertNotNull(sheet(map));
        assertEquals(0, activeBid().get("bis_exists").getAsInt());
    }

    @Test
    public void bidThatCannotReachTheServerShowsWhyOnTheMap() {
        MapActivity map = mapFromDetail();
        View sheet = openSheet(map, R.id.btnAddBid);
        // The host:port part of the address is kept to build the expected error text, "Failed to
        // connect to /" followed by host:port.
        String where = server.url().substring("http://".length());
        server.stop();
        enter(sheet, "20");
        assertTrue(shows(map, "Failed to connect to /" + where));
        // After the failure the add-bid button is still shown, so the driver can try again.
        assertTrue(visible(map, R.id.btnAddBid));
    }

    @Test
    public void editedBidChangesTheAmount() {
        // The bid of 15 exists before the map opens, so the edit sheet must come prefilled with
        // "15.0".
        makeBid(15);
        MapActivity map = mapFromHome();
        assertEquals("15.0 SR", amount(map));
        View sheet = openSheet(map, R.id.btnEditBid);
        assertEquals("15.0", ((EditText) sheet.findViewById(R.id.edtVisitCost)).getText().toString());
        enter(sheet, "22");
        waitFor("the new amount", () -> "22.0 SR".equals(amount(map)));
        assertEquals(22.0, activeBid().getAsJsonObject("bid").get("amount").getAsDouble(), 0);
    }

    @Test
    public void cancelledBidReturnsToMain() {
        makeBid(15);
        MapActivity map = mapFromHome();
        map.findViewById(R.id.cancel_bid).performClick();
        // A one-element array lets the lambda keep the class name it found, since a lambda cannot
        // assign a local variable.
        String[] next = new String[1];
        waitFor("MainActivity", () -> (next[0] = nextStarted(map)) != null);
        assertEquals(MainActivity.class.getName(), next[0]);
        assertEquals(0, activeBid().get("bis_exists").getAsInt());
        // Cancelling the bid leaves the request itself at status 0 (Submitted).
        assertEquals(0, server.request(REQ).get("status").getAsInt());
    }

    // ------------------------------------------------------------------ pushes

    /** Hands each queued push addressed to this device's token to the service, as FCM would; returns how many. */
    private int deliverPushes(MyFirebaseMessagingService service) {
        // Pushes are matched against the token saved under PREF_FCM_TOKEN; pushes with a null
        // token or another device's token are skipped.
        String token = Utils.INSTANCE.getPreferencesString(context, "PREF_FCM_TOKEN");
        int n = 0;
        for (JsonObject push : server.takePushes()) {
            if (push.get("token").isJsonNull() || !push.get("token").getAsString().equals(token)) continue;
            RemoteMessage.Builder message = new RemoteMessage.Builder(token + "@fcm.googleapis.com");
            // Each value in the push's data object is copied as a string into the message.
            for (Map.Entry<String, JsonElement> e : push.getAsJsonObject("data").entrySet())
                message.addData(e.getKey(), e.getValue().getAsString());
            service.onMessageReceived(message.build());
            n++;
        }
        return n;
    }

    private MyFirebaseMessagingService registeredDevice() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The new token has to reach the server as driver 1's device token before any push can be
        // addressed to this device.
        service.onNewToken("fcm-device-1");
        waitFor("the token on the server", () -> "fcm-device-1".equals(server.deviceToken(1)));
        return service;
    }

    private Notification lastNotification() {
        // The most recent notification is the last one in the list.
        List<Notification> all = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.get(all.size() - 1);
    }

    @Test
    public void acceptedBidPushOpensTheChat() {
        MyFirebaseMessagingService service = registeredDevice();
        String bid = makeBid(15);
        MapActivity map = mapFromHome();
        // The server's acceptBid control plays the customer accepting the bid; exactly one push
        // must come of it.
        server.control("acceptBid", args("bid_id", bid));
        assertEquals(1, deliverPushes(service));
        assertEquals("Bid accepted", lastNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ChatActivity.class.getName(), nextStarted(map));
    }

    @Test
    public void rejectedBidOrCancelledRequestPushReturnsToMain() {
        MyFirebaseMessagingService service = registeredDevice();
        String bid = makeBid(15);
        MapActivity map = mapFromHome();
        server.control("rejectBid", args("bid_id", bid));
        assertEquals(1, deliverPushes(service));
        assertEquals(MainActivity.class.getName(), nextStarted(map));

        // The same registered service is reused, and a fresh bid of 20 is made, because the
        // rejection ended the first bid.
        makeBid(20);
        MapActivity again = mapFromHome();
        server.control("cancelRequest", args("req_id", REQ));
        assertEquals(1, deliverPushes(service));
        assertEquals(MainActivity.class.getName(), nextStarted(again));
    }

    @Test
    public void newOrCancelledRequestPushReloadsTheHomeList() {
        // The driver goes online and gets a location fix so the home list can load its four nearby
        // requests.
        call("goOnline", "driver_id", 1);
        fixAt(24.7136, 46.6753);
        MainActivity main = launch(MainActivity.class, new Intent(context, MainActivity.class));
        waitFor("the request list", () -> rows(main) == 4);
        MyFirebaseMessagingService service = registeredDevice();

        // The id of the new request is kept so that the same request can be cancelled afterwards,
        // bringing the list back from 5 rows to 4.
        String id = server.control("newRequest", args("store_name", "Corner shop")).getAsJsonObject("request").get("_id").getAsString();
        assertEquals(1, deliverPushes(service));
        assertEquals("New order", lastNotification().extras.getString(Notification.EXTRA_TITLE));
        waitFor("the new request in the list", () -> rows(main) == 5);

        server.control("cancelRequest", args("req_id", id));
        assertEquals(1, deliverPushes(service));
        waitFor("the list without it", () -> rows(main) == 4);
    }

    private static int rows(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recycle_view);
        // Returns -1, rather than 0, when the list or its adapter is not there yet, so it is never
        // mistaken for an empty list.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }
}
