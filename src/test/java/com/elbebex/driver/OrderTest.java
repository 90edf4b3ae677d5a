/*
 * Runs an accepted delivery order in ChatActivity against the test server: chat both ways, the
 * status slider from store arrival to cash collection, invoice pictures and edits, camera
 * permission handling, the no-show report after ten minutes, cancellation requests and the contact
 * and map buttons. Each test first has the customer accept a bid of 15 and may replay later server
 * steps. It then launches ChatActivity and waits until the slider names the expected next step.
 * Sliding posts that step to the server, and the test reads back the stored order, chat entries
 * and customer notes. The order status is 3 after a rejected cancel, 4 at the store, 7 at cash
 * collection and 9 after an accepted cancel.
 */
package com.elbebex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.elbebex.driver.service.MyLocationService;
import com.elbebex.driver.ui.activity.ChatActivity;
import com.elbebex.driver.ui.activity.MainActivity;
import com.elbebex.driver.ui.activity.RequestDetailActivity;
import com.elbebex.driver.ui.activity.SupportActivity;
import com.elbebex.driver.utils.BusEvents;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ncorti.slidetoact.SlideToActView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 19-29: running an accepted order in ChatActivity. */
public class OrderTest extends ScreenTest {

    /** Order 1001 accepted for driver 1 (the customer accepted its bid), then the server steps given. */
    private void acceptedOrder(String... steps) {
        // Accepting the bid through the control channel assigns the order. Each later step is a
        // driver API call made directly, so the screen opens already past it.
        server.control("acceptBid", args("bid_id", makeBid(15)));
        for (String step : steps) {
            // Only setActualCost carries the invoice amount, fixed at 40, and no driver or
            // location; every other step is sent as driver 1 with fixed coordinates. With the bid
            // of 15 the order total becomes 55.
            if (step.equals("setActualCost")) call(step, "req_id", REQ, "actual_cost", 40);
            else call(step, "driver_id", 1, "req_id", REQ, "lat", 24.7, "lng", 46.7);
        }
    }

    /** HomeFragment (or MapActivity on the Accepted push) starts ChatActivity with a cleared task. */
    private ChatActivity chat(String label) {
        // The activity loads the order from the server after launch, so the wait on the slider's
        // label is what shows the order's state has arrived.
        ChatActivity chat = launch(ChatActivity.class, new Intent(context, ChatActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        waitFor("the order's step", () -> label.equals(slider(chat).getText().toString()));
        return chat;
    }

    private static SlideToActView slider(ChatActivity chat) {
        return chat.findViewById(R.id.swipe_button);
    }

    /** Drags the slider's cursor from start to end and lets the completion animation run. */
    private static void slide(ChatActivity chat) {
        SlideToActView view = slider(chat);
        // The touch starts half the view's height from the left edge and moves in tenths of the
        // width up to the right edge. For a view 400 wide and 80 tall, x runs 40, 80, 120 … 400.
        // Every move shares one event time.
        float y = view.getHeight() / 2f, end = view.getWidth();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, y, y, 0));
        for (float x = y; x <= end; x += end / 10)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, end, y, 0));
        // The two seconds are simulated looper time, so no real waiting happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private JsonObject order() {
        return server.request(REQ);
    }

    private List<JsonObject> messages() {
        List<JsonObject> out = new ArrayList<>();
        // Chat entries are stored under the order's path, one child per message. A missing or
        // non-object node gives an empty list, and the list follows the node's key order.
        JsonElement chat = server.db("chat/1001");
        if (chat != null && chat.isJsonObject())
            for (Map.Entry<String, JsonElement> e : chat.getAsJsonObject().entrySet()) out.add(e.getValue().getAsJsonObject());
        return out;
    }

    private static RecyclerView rows(ChatActivity chat) {
        return chat.findViewById(R.id.rvChatList);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void chatTextGoesToTheCustomerAndBack() {
        acceptedOrder();
        ChatActivity chat = chat(context.getString(R.string.arrived_to_store));
        // An empty message field sends nothing; the always-true wait only lets pending work run
        // before the store is checked.
        chat.findViewById(R.id.ivSend).performClick();
        waitFor("the click to settle", () -> true);
        assertTrue(messages().isEmpty());

        ((EditText) chat.findViewById(R.id.edtMessage)).setText("On my way to the store");
        chat.findViewById(R.id.ivSend).performClick();
        waitFor("the message in the chat", () -> rows(chat).getAdapter().getItemCount() == 1);
        JsonObject sent = messages().get(0);
        // The stored sender id is the driver's. After sending, the field is cleared and the send
        // button is enabled again.
        assertEquals("1", sent.get("id").getAsString());
        assertEquals("On my way to the store", sent.get("msg").getAsString());
        assertEquals("", ((EditText) chat.findViewById(R.id.edtMessage)).getText().toString());
        assertTrue(chat.findViewById(R.id.ivSend).isEnabled());
        // Besides the chat store, the text is forwarded to the customer as a note of kind chat.
        waitFor("the chat forward", () -> server.takeCustomerNotes().stream()
                .anyMatch(n -> n.get("kind").getAsString().equals("chat") && n.get("text").getAsString().equals("On my way to the store")));

        // A customer message injected on the server arrives as the second row. The driver's own
        // messages use the right-hand view and the customer's the left.
        server.control("chat", args("order_id", 1001, "msg", "Please hurry"));
        waitFor("the customer's message", () -> rows(chat).getAdapter().getItemCount() == 2);
        List<String> shown = texts(rows(chat));
        assertTrue(shown.toString(), shown.contains("On my way to the store") && shown.contains("Please hurry"));
        assertNotNull(rows(chat).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvMessageRight));
        assertNotNull(rows(chat).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvMessageLeft));
    }

    @Test
    public void outOfOrderStepShowsTheServersMessage() {
        acceptedOrder();
        ChatActivity chat = chat(context.getString(R.string.arrived_to_store));
        // Arriving at the store is sent from the test after the screen has loaded, so the screen
        // still offers that step. The server, already at status 4, rejects the slide, and the
        // slider keeps its label and is not completed.
        call("arrivedToStore", "driver_id", 1, "req_id", REQ); // done meanwhile on another device
        slide(chat);
        assertTrue(shows(chat, "This step is not allowed now (order status 4)"));
        assertEquals(context.getString(R.string.arrived_to_store), slider(chat).getText().toString());
        assertFalse(slider(chat).isCompleted());
    }

    /**
     * Writes a file of the given size, all zero bytes, in the cache directory; the tests use only
     * its size.
     */
    private File picture(String name, int bytes) throws IOException {
        File f = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        return f;
    }

    /** Answers ImagePickHelper's dialog with the gallery and the gallery with the file. */
    private void pickFromGallery(ChatActivity chat, File file) {
        // The read permission is granted first so the gallery choice goes straight to the picker.
        // In that dialog item 1 is the gallery and item 0 the camera.
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowAlertDialog picker = shadowOf((android.app.AlertDialog) dialog());
        assertEquals(context.getString(R.string.txt_choose_gallery), picker.getItems()[1].toString());
        picker.clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
        // Request code 102 marks the gallery pick, and the result carries the file's Uri as its
        // data, as a gallery app would return it.
        assertEquals(102, asked.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(chat));
        shadowOf(chat).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void statusStepsRunTheOrderToCashCollected() throws IOException {
        acceptedOrder();
        ChatActivity chat = chat(context.getString(R.string.arrived_to_store));
        slide(chat);
        // After the first slide the order is at status 4 and the label moves on to submitting the
        // invoice.
        waitFor("at the store", () -> context.getString(R.string.submit_invoice).equals(slider(chat).getText().toString()));
        assertEquals(4, order().get("status").getAsInt());

        slide(chat);
        Dialog invoice = dialog();
        // The invoice dialog cannot be dismissed. Submit first fails for the missing amount; with
        // an amount but no picture it shows the invoice error.
        assertTrue(invoice.isShowing() && !shadowOf(invoice).isCancelable());
        invoice.findViewById(R.id.submit).performClick();
        assertEquals(context.getString(R.string.enter_actual_cost),
                String.valueOf(((TextInputLayout) invoice.findViewById(R.id.til_actual_cost)).getError()));
        ((EditText) invoice.findViewById(R.id.edt_actual_cost)).setText("40");
        invoice.findViewById(R.id.submit).performClick();
        assertEquals(View.VISIBLE, invoice.findViewById(R.id.tv_invoice_error).getVisibility());
        RecyclerView images = invoice.findViewById(R.id.rv_add_image);
        // Position 0 of the image list is the add tile, so after one picture is picked the adapter
        // counts 2.
        images.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_add_image).performClick();
        pickFromGallery(chat, picture("invoice.jpg", 1200));
        waitFor("the invoice picture", () -> images.getAdapter().getItemCount() == 2);
        invoice.findViewById(R.id.submit).performClick();
        waitFor("the invoice sent", () -> !invoice.isShowing());
        // A sent invoice moves the slider to leaving the store, shows the edit button and stores
        // 40 as 40.00. Its picture also goes into the chat as an image message.
        assertEquals(context.getString(R.string.left_store), slider(chat).getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btnEditInvoice).getVisibility());
        assertEquals("40.00", order().get("actual_cost").getAsString());
        waitFor("the invoice picture in the chat", () -> messages().size() == 1);
        assertEquals("image", messages().get(0).get("media_type").getAsString());

        slide(chat);
        waitFor("on the way", () -> context.getString(R.string.reached_to_client).equals(slider(chat).getText().toString()));
        // Once the driver is on the way, editing the invoice is no longer offered and the client
        // location button appears.
        assertEquals(View.GONE, chat.findViewById(R.id.btnEditInvoice).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ivClientLocation).getVisibility());

        slide(chat);
        waitFor("at the client", () -> context.getString(R.string.order_delivered).equals(slider(chat).getText().toString()));
        // Reaching the client makes the arrival timer visible.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.tv_arrived_timer).getVisibility());

        slide(chat);
        waitFor("the cash dialog", () -> dialog().isShowing() && dialog().findViewById(R.id.btnCollect) != null);
        Dialog cash = dialog();
        // The cash total is the invoice 40 plus the bid 15, shown as 55.0 SR, and the order is at
        // status 7 before collection.
        assertEquals("55.0 SR", ((TextView) cash.findViewById(R.id.tvTotalCost)).getText().toString());
        assertEquals(7, order().get("status").getAsInt());
        cash.findViewById(R.id.btnCollect).performClick();
        String[] next = new String[1];
        // Collecting marks the order paid and returns to MainActivity, which is caught through
        // nextStarted.
        waitFor("MainActivity", () -> (next[0] = nextStarted(chat)) != null);
        assertEquals(MainActivity.class.getName(), next[0]);
        assertEquals(1, order().get("is_paid").getAsInt());
    }

    /** Answers ImagePickHelper's dialog with the camera; the camera app writes the photo where it was asked to. */
    private void takePhoto(ChatActivity chat, int bytes) throws IOException {
        // Item 0 is the camera. The caller has already granted CAMERA, so no permission request
        // comes first.
        shadowOf((android.app.AlertDialog) dialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        // Request code 101 marks the camera. The output is a content Uri of the app's provider
        // under pictures/, and its last segment names the file.
        assertEquals(101, asked.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted(chat));
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.elbebex.driver.provider/pictures/", output.toString().replace(output.getLastPathSegment(), ""));
        // The photo is written under that name in the external pictures directory, where the
        // activity reads it. The result comes back with no data, so the activity has to use the
        // file it named.
        File photo = new File(context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[bytes]);
        }
        shadowOf(chat).receiveResult(asked.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void chatPhotoIsUploadedAndOpensFullScreen() throws Exception {
        acceptedOrder();
        ChatActivity chat = chat(context.getString(R.string.arrived_to_store));
        // A camera app is registered for the capture action so that the intent resolves and the
        // capture path is taken once permission is granted.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        // refused, then interrupted (the system answers with no permissions and no results)
        for (Intent answer : new Intent[] {new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED}), null}) {
            chat.findViewById(R.id.ivAttach).performClick();
            shadowOf((android.app.AlertDialog) dialog()).clickOnItem(0);
            shadowOf(Looper.getMainLooper()).idle();
            // Without the permission, choosing the camera first asks the system. A denial and a
            // cancelled answer both end in the same explanatory dialog, and its OK button starts
            // nothing.
            ShadowActivity.IntentForResult ask = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.intent.getAction());
            shadowOf(chat).receiveResult(ask.intent, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
            Dialog refused = dialog();
            assertEquals("We can't capture image without camera permission", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
            ((android.app.AlertDialog) refused).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(chat).getNextStartedActivityForResult());
        }

        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.findViewById(R.id.ivAttach).performClick();
        // 1536 × 1024 bytes is 1.5 MiB. The object stored at the returned URL has exactly that
        // length, and the chat entry is an image with message_type 0.
        takePhoto(chat, 1536 * 1024);
        // A row appears while the upload runs, before the entry exists on the server. It stays the
        // only row, and once its progress bar is gone it holds the photo.
        waitFor("the progress row", () -> rows(chat).getAdapter().getItemCount() == 1);
        waitFor("the photo in the chat", () -> messages().size() == 1);
        JsonObject sent = messages().get(0);
        assertEquals("image", sent.get("media_type").getAsString());
        assertEquals(0, sent.get("message_type").getAsInt());
        String url = sent.get("url").getAsString();
        assertTrue(url, url.startsWith(server.url() + "/firebase/storage/chat/1001/") && url.endsWith(".jpg"));
        try (InputStream in = new URL(url).openStream()) {
            assertEquals(1536 * 1024, in.readAllBytes().length);
        }
        File[] compressed = chat.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("JPEG_"));
        assertEquals(1, compressed.length); // Compressor's copy, made for a photo above 1 MiB

        waitFor("the photo row", () -> {
            RecyclerView.ViewHolder row = rows(chat).findViewHolderForAdapterPosition(0);
            return row != null && row.itemView.findViewById(R.id.progressBarRight).getVisibility() == View.GONE;
        });
        assertEquals(1, rows(chat).getAdapter().getItemCount());
        // Tapping the sent image opens it full screen in a dialog.
        rows(chat).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivImageRight).performClick();
        assertTrue(dialog().isShowing());
        assertTrue(dialog().findViewById(android.R.id.content) != null);
    }

    @Test
    public void customerNotRespondingCanBeReportedAfterTenMinutes() {
        acceptedOrder("arrivedToStore", "setActualCost", "leftStore", "reachedClient");
        ChatActivity chat = chat(context.getString(R.string.order_delivered));
        View report = chat.findViewById(R.id.btnCustomerNotRespond);
        // After 590 simulated seconds the report button is still hidden and the timer text starts
        // with 00:1. Eleven more seconds make 601, past ten minutes, and the button shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(590));
        assertEquals(View.GONE, report.getVisibility());
        assertTrue(((TextView) chat.findViewById(R.id.tv_arrived_timer)).getText().toString().startsWith("00:1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.VISIBLE, report.getVisibility());
        // Reporting shows the success message, hides the button again and sets customer_no_show on
        // the order.
        report.performClick();
        assertTrue(shows(chat, context.getString(R.string.customer_not_respond_success_message)));
        assertEquals(View.GONE, report.getVisibility());
        assertEquals(1, order().get("customer_no_show").getAsInt());
    }

    @Test
    public void invoiceTotalCanBeEdited() {
        acceptedOrder("arrivedToStore", "setActualCost");
        ChatActivity chat = chat(context.getString(R.string.left_store));
        chat.findViewById(R.id.btnEditInvoice).performClick();
        Dialog edit = dialog();
        EditText total = edit.findViewById(R.id.edtTotalCost);
        // Blank text keeps submit disabled. 48.5 is accepted and stored as 48.50, and the invoice
        // total becomes 48.5 plus the bid 15, which is 63.5.
        total.setText("   ");
        assertFalse(edit.findViewById(R.id.btnSubmit).isEnabled());
        total.setText("48.5");
        edit.findViewById(R.id.btnSubmit).performClick();
        assertFalse(edit.isShowing());
        waitFor("the new invoice", () -> order().get("actual_cost").getAsString().equals("48.50"));
        assertEquals(63.5, order().get("total_invoice").getAsDouble(), 0);
    }

    private Dialog cancelDialog() {
        // Another dialog may be the latest one, so the cancel dialog is recognised by its accept
        // button; it must not be dismissable.
        waitFor("the cancel request dialog", () -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.accept_cancel) != null);
        assertFalse(shadowOf(dialog()).isCancelable());
        return dialog();
    }

    @Test
    public void acceptedCancelRequestEndsTheOrder() {
        acceptedOrder();
        // The cancel request is set on the server before the screen opens, so the dialog comes up
        // on load. Accepting sets status 9 and clears the driver's flag.
        server.control("cancelRequest", args("req_id", REQ));
        ChatActivity chat = chat(context.getString(R.string.arrived_to_store));
        cancelDialog().findViewById(R.id.accept_cancel).performClick();
        String[] next = new String[1];
        waitFor("MainActivity", () -> (next[0] = nextStarted(chat)) != null);
        assertEquals(MainActivity.class.getName(), next[0]);
        assertEquals(9, order().get("status").getAsInt());
        waitFor("the flag cleared", () -> server.db("drivers/1/cancel_request").getAsInt() == 0);
    }

    @Test
    public void cancelRequestFlaggedWhileOpenCanBeRejected() {
        acceptedOrder();
        ChatActivity chat = chat(context.getString(R.string.arrived_to_store));
        // The location service is created so that it is running while the flag is set, and it is
        // destroyed in finally so it does not outlive the test.
        org.robolectric.android.controller.ServiceController<MyLocationService> service =
                Robolectric.buildService(MyLocationService.class).create();
        try {
            server.control("cancelRequest", args("req_id", REQ));
            cancelDialog();
            // the cancel event again while the dialog shows, as the service posts it for each flagged request
            context.getEventBus().postSticky(new BusEvents.CancelOrder());
            // A second cancel event reaching an open dialog must not leave a second one behind;
            // after rejecting, no dialog with the accept button is showing.
            Dialog dialog = cancelDialog();
            dialog.findViewById(R.id.reject_cancel).performClick();
            waitFor("the dialog to close", () -> !dialog.isShowing());
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d.findViewById(R.id.accept_cancel) != null));
            // Rejecting clears cancellation_requested, leaves the order at status 3 and clears the
            // driver's flag.
            assertEquals(0, order().get("cancellation_requested").getAsInt());
            assertEquals(3, order().get("status").getAsInt());
            waitFor("the flag cleared", () -> server.db("drivers/1/cancel_request").getAsInt() == 0);
        } finally {
            service.destroy();
        }
    }

    @Test
    public void clientStoreDetailsAndSupportOpenFromTheOrder() {
        acceptedOrder("arrivedToStore", "setActualCost", "leftStore");
        ChatActivity chat = chat(context.getString(R.string.reached_to_client));
        // Calling dials the customer's number. The store and client buttons open map directions to
        // each with only a destination, and the details button passes the request id.
        chat.findViewById(R.id.ivCallClient).performClick();
        Intent dial = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+966551112233", dial.getDataString());
        chat.findViewById(R.id.ivStoreLocation).performClick();
        assertEquals("http://maps.google.com/maps?daddr=24.7011,46.6853", shadowOf(chat).getNextStartedActivity().getDataString());
        chat.findViewById(R.id.ivClientLocation).performClick();
        assertEquals("http://maps.google.com/maps?daddr=24.7035,46.7012", shadowOf(chat).getNextStartedActivity().getDataString());
        chat.findViewById(R.id.ivOrderDetails).performClick();
        Intent details = shadowOf(chat).getNextStartedActivity();
        assertEquals(RequestDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(REQ, details.getStringExtra("request_id"));
        chat.findViewById(R.id.ivSupport).performClick();
        assertEquals(SupportActivity.class.getName(), nextStarted(chat));
    }
}
