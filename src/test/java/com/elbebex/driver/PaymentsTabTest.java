/*
 * Tests the payments tab against the stub server: the balance, the saved card list, adding a card,
 * choosing a default card, the recharge screen and topping up with a charging card. Saved cards
 * are seeded straight into preferences as encrypted JSON before the tab opens, and stored cards
 * are read back the same way. The helpers tap a control, wait until the navigation controller
 * reaches the expected destination and its fragment has a view, and then read the new screen. All
 * of this relies on TabTest's openTab having set main and nav.
 */
package com.elbebex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import br.com.sapereaude.maskedEditText.MaskedEditText;
import com.elbebex.driver.events.SelectCardEvent;
import com.elbebex.driver.utils.EncryptionUtils;
import com.elbebex.driver.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.time.LocalDate;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PaymentsTabTest extends TabTest {
    /**
     * The first number is expected to show the Visa logo and the second the Mastercard logo; each
     * masked row shows only the last four digits.
     */
    private static final String VISA = "4111111111111111", MASTERCARD = "5500000000000004";

    /**
     * Stores cards the way the app reads them. Each card is a JSON object with the number and the
     * fixed expiry "1230", encrypted on its own. The "cards_list" preference then holds a JSON
     * array of those encrypted strings. Call it before openTab so that the screen loads these
     * cards.
     */
    private void savedCards(String... numbers) throws Exception {
        JsonArray list = new JsonArray();
        for (String n : numbers) list.add(EncryptionUtils.INSTANCE.encrypt_data("{\"card\":\"" + n + "\",\"card_exp_date\":\"1230\"}"));
        Utils.INSTANCE.savePreferencesString(context, "cards_list", list.toString());
    }

    /**
     * Clicks a control on the current screen and returns the root view of the screen it leads to.
     * The wait checks two things because the destination id changes before the new fragment has
     * created its view.
     */
    private View tap(int id, int destination) {
        screen().requireView().findViewById(id).performClick();
        waitFor("the next screen", () -> nav.getCurrentDestination().getId() == destination && screen().getView() != null);
        return screen().requireView();
    }

    /**
     * Rows are laid out after the adapter gets its data, so this waits for exactly count children.
     * A list that grows past count would never match.
     */
    private static RecyclerView rows(View screen, int count) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitFor(count + " rows", () -> list.getChildCount() == count);
        return list;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the drawable resource the logo was inflated from, as recorded by Robolectric, so the
     * tests can compare it with R.drawable ids.
     */
    private static int logo(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.iv_logo)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Searches every visible text under the activity's content view, so the message is found
     * whether it appears in a dialog or in the screen.
     */
    private void waitForMessage(String message) {
        waitFor("the message " + message, () -> texts(main.findViewById(android.R.id.content)).contains(message));
    }

    /** An expiry (MMyy) in two years. */
    private static String expiry() {
        // Always December, two years on, so the date is never in the past. The %100 keeps two
        // digits: a year ending in 98 becomes 100 % 100 = 0, which gives "1200".
        return String.format("12%02d", (LocalDate.now().getYear() + 2) % 100);
    }

    @Test
    public void paymentsTabShowsTheBalanceAndTheSavedCardsMasked() throws Exception {
        savedCards(VISA, MASTERCARD);
        openTab(R.id.cardPaymentFragment);
        TextView balance = screen().requireView().findViewById(R.id.tv_balance);
        // The balance view starts at "0" and is filled in only after the server replies, so
        // reading it at once would race the request.
        waitFor("the balance", () -> !balance.getText().toString().equals("0"));
        assertEquals("35.5", balance.getText().toString());
        assertEquals(ContextCompat.getColor(context, R.color.indian_red), balance.getCurrentTextColor());
        // The list shows the cards in the order they were saved: Visa first, then Mastercard.
        RecyclerView list = rows(screen().requireView(), 2);
        assertEquals("*****1111", text(list.getChildAt(0), R.id.tv_card_number));
        assertEquals(R.drawable.card_visa, logo(list.getChildAt(0)));
        assertEquals("*****0004", text(list.getChildAt(1), R.id.tv_card_number));
        assertEquals(R.drawable.card_mastercard, logo(list.getChildAt(1)));
    }

    @Test
    public void addingAValidCardStoresItEncryptedAndGoesBack() throws Exception {
        openTab(R.id.cardPaymentFragment);
        // fcb_add_card is one entry to the add-card screen; cardNumberAndExpiryAreChecked uses the
        // other, cl_add_new_card.
        View add = tap(R.id.fcb_add_card, R.id.addCardFragment);
        Button button = add.findViewById(R.id.btn_add);
        ((TextView) add.findViewById(R.id.met_card_number)).setText(VISA);
        // A number alone keeps the button off; it turns on only once the expiry is also valid.
        assertFalse(button.isEnabled());
        ((TextView) add.findViewById(R.id.met_date)).setText(expiry());
        assertTrue(button.isEnabled());

        button.performClick();
        // A successful add navigates back on its own, so the test waits for the payments tab to
        // come back.
        waitFor("the payments tab", () -> nav.getCurrentDestination().getId() == R.id.cardPaymentFragment && screen().getView() != null);
        JsonArray stored = JsonParser.parseString(Utils.INSTANCE.getPreferencesString(context, "cards_list")).getAsJsonArray();
        assertEquals(1, stored.size());
        // Each stored element is one encrypted string, which must decrypt to the same JSON shape
        // that savedCards writes.
        JsonObject card = JsonParser.parseString(EncryptionUtils.INSTANCE.decrypt_data(stored.get(0).getAsString())).getAsJsonObject();
        assertEquals(VISA, card.get("card").getAsString());
        assertEquals(expiry(), card.get("card_exp_date").getAsString());
        assertEquals("*****1111", text(rows(screen().requireView(), 1).getChildAt(0), R.id.tv_card_number));
        // The recharge screen hides the bottom bar (see
        // rechargeScreenShowsTheBalanceAndTheDefaultCard), so this checks that the payments tab
        // shows it again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottomNavigationView).getVisibility());
    }

    @Test
    public void cardNumberAndExpiryAreChecked() throws Exception {
        openTab(R.id.cardPaymentFragment);
        View add = tap(R.id.cl_add_new_card, R.id.addCardFragment);
        MaskedEditText number = add.findViewById(R.id.met_card_number), date = add.findViewById(R.id.met_date);
        Button button = add.findViewById(R.id.btn_add);
        date.setText(expiry());
        // A full-length number that differs from VISA only in its last digit. It must be refused
        // even though the expiry is valid.
        number.setText("4111111111111112");
        assertFalse(button.isEnabled());
        // The number is checked when it loses focus: focusing it and then the date triggers the
        // check that sets the error.
        number.requestFocus();
        date.requestFocus();
        assertEquals(context.getString(R.string.card_valid), number.getError().toString());

        // A number that is too short is not flagged on losing focus; it only keeps the button
        // disabled, so the earlier error is cleared.
        number.setText("4111111111");
        number.requestFocus();
        date.requestFocus();
        assertNull(number.getError());
        number.setText(VISA);
        assertTrue(button.isEnabled());

        // The three rejected expiries are a past year, a month of 13, and the current month. For
        // month m of a year ending in yy, the last one is the mmyy string, so an expiry in the
        // current month is refused too.
        for (String bad : new String[] {"0120", "1399", String.format("%02d%02d", LocalDate.now().getMonthValue(), LocalDate.now().getYear() % 100)}) {
            date.setText(bad);
            // The bad value is the assertion message, so a failure names the date it failed on;
            // String.valueOf turns a missing error into "null".
            assertEquals(bad, context.getString(R.string.date_valid), String.valueOf(date.getError()));
            assertFalse(bad, button.isEnabled());
        }
    }

    @Test
    public void choosingACardMakesItTheDefault() throws Exception {
        savedCards(VISA, MASTERCARD);
        openTab(R.id.cardPaymentFragment);
        // Cards are chosen from the recharge screen: pay card leads to recharge, and select card
        // leads to the card list.
        tap(R.id.cv_pay_card, R.id.rechargeFragment);
        RecyclerView list = rows(tap(R.id.cl_select_card, R.id.cardsFragment), 2);
        list.getChildAt(1).findViewById(R.id.cl_card).performClick();
        // The default is stored as the row's position, so the second row gives 1.
        assertEquals(1L, Utils.INSTANCE.getPreferencesInt(context, "default_card"));
        waitFor("the mark", () -> list.getChildAt(1).findViewById(R.id.iv_check).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.iv_check).getVisibility());

        screen().requireView().findViewById(R.id.btn_next).performClick();
        waitFor("the recharge screen", () -> nav.getCurrentDestination().getId() == R.id.rechargeFragment && screen().getView() != null);
        // The recharge screen masks with eleven stars, while the card list uses five.
        assertEquals("***********0004", text(screen().requireView(), R.id.tv_pay_details));
        // The choice is also posted as a sticky SelectCardEvent that carries the same position.
        assertEquals(1, ((ElbeBexApplication) context).getEventBus().getStickyEvent(SelectCardEvent.class).getPosition());
    }

    @Test
    public void noSavedCardShowsTheEmptyView() throws Exception {
        // No cards are seeded, so the card list has nothing to show and the next button is hidden.
        openTab(R.id.cardPaymentFragment);
        tap(R.id.cv_pay_card, R.id.rechargeFragment);
        View cards = tap(R.id.cl_select_card, R.id.cardsFragment);
        assertEquals(View.VISIBLE, cards.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, cards.findViewById(R.id.btn_next).getVisibility());
    }

    @Test
    public void rechargeScreenShowsTheBalanceAndTheDefaultCard() throws Exception {
        savedCards(VISA, MASTERCARD);
        // Position 0 makes the first seeded card, the Visa one, the default.
        Utils.INSTANCE.saveIntPreferences(context, "default_card", 0);
        openTab(R.id.cardPaymentFragment);
        View recharge = tap(R.id.cv_pay_card, R.id.rechargeFragment);
        assertEquals(View.GONE, main.findViewById(R.id.bottomNavigationView).getVisibility());
        waitFor("the balance", () -> text(recharge, R.id.tv_balance).equals("35.5"));
        assertEquals("***********1111", text(recharge, R.id.tv_pay_details));
        assertEquals(R.drawable.card_visa, logo(recharge));
        assertTrue(recharge.findViewById(R.id.btn_recharge).isEnabled());
        // The amount field takes focus when the screen opens.
        assertTrue(recharge.findViewById(R.id.tv_amount).hasFocus());
    }

    @Test
    public void topUpWithAChargingCardCreditsTheBalance() throws Exception {
        openTab(R.id.cardPaymentFragment);
        // Charging cards use a separate payment screen, reached from cv_pay_charge_card.
        View pay = tap(R.id.cv_pay_charge_card, R.id.paymentFragment);
        TextView number = pay.findViewById(R.id.met_card_number);
        number.setText("1111222233334444");
        pay.findViewById(R.id.btn_pay).performClick();
        // The stub server accepts this number, and the app reports a 50SR credit and clears the
        // field.
        waitForMessage("50SR " + context.getString(R.string.credit_account));
        assertEquals("", number.getText().toString());
        // The server-side value goes from the 35.5 seen by the other tests to 35.5 − 50 = −14.5.
        assertEquals(-14.5, server.balance(1), 1e-9);
    }

    @Test
    public void topUpTellsAWrongOrUsedCardAndSendsNothingEmpty() throws Exception {
        openTab(R.id.cardPaymentFragment);
        View pay = tap(R.id.cv_pay_charge_card, R.id.paymentFragment);
        TextView number = pay.findViewById(R.id.met_card_number);
        // ShadowDialog keeps every dialog shown so far, so the test compares against this count
        // and does not expect an empty list.
        int dialogs = ShadowDialog.getShownDialogs().size();
        pay.findViewById(R.id.btn_pay).performClick();
        // An empty number is submitted both by the pay button and by the keyboard's done action;
        // neither should open a dialog.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // A short number is reported as wrong. A full number that the server has already seen as
        // used is reported as used. Neither changes the 35.5 balance.
        number.setText("123");
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForMessage(context.getString(R.string.wrong_card_no));
        number.setText("9999000011112222");
        pay.findViewById(R.id.btn_pay).performClick();
        waitForMessage(context.getString(R.string.used_card_no));
        assertEquals(35.5, server.balance(1), 1e-9);
    }
}
