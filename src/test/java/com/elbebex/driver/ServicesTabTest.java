/*
 * Tests the My services tab: its Active and Previous pages and the rows they list. Each test first
 * moves orders through their life on the stub server. Driver 1 bids and the customer accepts
 * through a control call, then the driver's steps are sent as app endpoint calls, all before the
 * tab opens so the pages load the final state. Rows are found by the order number they show, and
 * clicking one must open RequestDetailActivity for that request.
 */
package com.elbebex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.elbebex.driver.ui.activity.RequestDetailActivity;
import com.elbebex.driver.ui.fragment.ActiveRequestFragment;
import com.elbebex.driver.ui.fragment.PreviousRequestFragment;
import com.google.android.material.tabs.TabLayout;
import java.util.Arrays;
import org.junit.Test;

public class ServicesTabTest extends TabTest {
    /**
     * The tests expect these orders to show as #1001 and #1002.
     */
    private static final String ORDER_1 = "64b7f0a1c2d3e4f500000001", ORDER_2 = "64b7f0a1c2d3e4f500000002";

    /** Driver 1 bids on the order and the customer accepts. */
    private void accepted(String reqId) {
        // Always bids 20, then accepts that bid through the server's control interface, acting as
        // the customer.
        String bid = server.call("makeBid", json("driver_id", 1, "req_id", reqId, "amount", 20), "en")
                .getAsJsonObject("body").getAsJsonObject("bid").get("_id").getAsString();
        server.control("acceptBid", json("bid_id", bid));
    }

    private void step(String endpoint, String reqId) {
        // The endpoint name is the assertion message, so a refused step names itself. actual_cost
        // 30 is sent with every step.
        assertEquals(endpoint, 1, server.call(endpoint, json("driver_id", 1, "req_id", reqId, "actual_cost", 30), "en")
                .get("output_code").getAsInt());
    }

    private Fragment page(int index) {
        ViewPager pager = screen().requireView().findViewById(R.id.view_pager);
        // Gets the page's fragment through the pager's adapter, by index, because the fragments
        // are not held anywhere else.
        return (Fragment) pager.getAdapter().instantiateItem(pager, index);
    }

    private RecyclerView listOf(Fragment page, int rows) {
        RecyclerView list = page.requireView().findViewById(R.id.recycle_view);
        // The adapter is set only after the page has loaded, so its absence means no rows yet; the
        // count must then match exactly.
        waitFor(rows + " rows", () -> list.getAdapter() != null && list.getChildCount() == rows);
        return list;
    }

    /**
     * Finds a row by the order number it shows, so the tests do not depend on the order of the
     * rows; an absent row fails the test.
     */
    private View row(RecyclerView list, String orderNo) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(orderNo)) return list.getChildAt(i);
        throw new AssertionError("no row " + orderNo);
    }

    private String openedRequest(View row) {
        row.performClick();
        // The row starts the detail screen with an intent, which is read back here instead of
        // being launched.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RequestDetailActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("request_id");
    }

    @Test
    public void myServicesTabHasActiveAndPreviousPages() {
        openTab(R.id.myServiceFragment);
        ViewPager pager = screen().requireView().findViewById(R.id.view_pager);
        TabLayout tabs = screen().requireView().findViewById(R.id.tab_layout);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Active", tabs.getTabAt(0).getText().toString());
        assertEquals("Previous", tabs.getTabAt(1).getText().toString());
        assertTrue(page(0) instanceof ActiveRequestFragment);
        assertTrue(page(1) instanceof PreviousRequestFragment);
    }

    @Test
    public void activeOrdersAreListedAndARowOpensItsDetails() {
        accepted(ORDER_1);
        // One step after acceptance leaves the order active with the status "Arrived at store" in
        // orange.
        step("arrivedToStore", ORDER_1);
        openTab(R.id.myServiceFragment);
        RecyclerView list = listOf(page(0), 1);
        View row = list.getChildAt(0);
        // The row's texts in layout order: store name, order number, status.
        assertEquals(Arrays.asList("Al Baik Olaya", "#1001", "Arrived at store"), texts(row));
        assertEquals(ContextCompat.getColor(context, R.color.orange), ((TextView) row.findViewById(R.id.status)).getCurrentTextColor());
        assertEquals(ORDER_1, openedRequest(row));
    }

    @Test
    public void noActiveOrderShowsTheEmptyView() {
        openTab(R.id.myServiceFragment);
        View page = page(0).requireView();
        // The empty view is shown only after the empty result arrives, so the test waits for it
        // rather than checking at once.
        waitFor("the empty view", () -> page.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.recycle_view).getVisibility());
    }

    @Test
    public void previousOrdersAreListedByOutcomeAndARowOpensItsDetails() {
        accepted(ORDER_1);
        // Going through every step up to orderDelivered moves order 1 into the previous list as
        // delivered, shown in green.
        for (String s : new String[] {"arrivedToStore", "setActualCost", "leftStore", "reachedClient", "orderDelivered"}) step(s, ORDER_1);
        accepted(ORDER_2);
        // An office cancellation after acceptance also moves order 2 into the previous list, shown
        // in red.
        server.control("officeCancel", json("req_id", ORDER_2));
        openTab(R.id.myServiceFragment);
        RecyclerView list = listOf(page(1), 2);
        TextView delivered = row(list, "#1001").findViewById(R.id.status), cancelled = row(list, "#1002").findViewById(R.id.status);
        assertEquals(context.getString(R.string.order_delivered), delivered.getText().toString());
        assertEquals(ContextCompat.getColor(context, R.color.green), delivered.getCurrentTextColor());
        assertEquals(context.getString(R.string.cancelled_by_office), cancelled.getText().toString());
        assertEquals(ContextCompat.getColor(context, R.color.red), cancelled.getCurrentTextColor());
        assertTrue(texts(row(list, "#1002")).contains("Tamimi Markets Tahlia"));
        assertEquals(ORDER_2, openedRequest(row(list, "#1002")));
    }
}
