/*
 * Robolectric tests that drive the driver app's login, code-entry, resend, forgot-password and
 * registration flows against the inherited stub server. They check the screens shown, the intents
 * started, the saved preferences and the texts the server recorded. Each test builds a
 * LoginActivity, types into fields by view id and clicks buttons, then polls with the inherited
 * waitFor until asynchronous work lands. askCode is the shared first step: it submits a phone,
 * waits for the code screen and reads back the one SMS the server captured. Timed behaviour is
 * checked by advancing the main looper's virtual clock with idleFor, not by waiting in real time.
 */
package com.elbebex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.elbebex.driver.ui.activity.ForgotPasswordActivity;
import com.elbebex.driver.ui.activity.LoginActivity;
import com.elbebex.driver.ui.activity.MainActivity;
import com.elbebex.driver.ui.activity.StartUpActivity;
import com.elbebex.driver.ui.fragment.OtpFragment;
import com.elbebex.driver.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {
    /**
     * Expected data of the browser intent, both from the registration link and from the
     * unregistered-phone path.
     */
    private static final String REGISTRATION = "http://driver-portal.example/registration";
    /**
     * The application context under test, used for preferences and the package manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private LoginActivity loginScreen() {
        return loginScreen(null);
    }

    /**
     * A null intent starts the activity as a plain launch; the Arabic test passes the intent
     * StartUpActivity fired, so the chosen locale reaches the login screen.
     */
    private LoginActivity loginScreen(Intent intent) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // setup() returns once the activity is resumed, but the login button belongs to a fragment
        // that appears later, so the test polls for it before any clicks.
        waitFor("the login fragment", () -> login.findViewById(R.id.btnLogin) != null);
        return login;
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Runs every main-looper task due within the given seconds of virtual time, such as delayed
     * navigation or countdown ticks.
     */
    private static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Asks for a code for the phone and returns the code the server texted. */
    private String askCode(LoginActivity login, String phone) {
        type(login, R.id.edtMobile, phone);
        login.findViewById(R.id.btnLogin).performClick();
        // The request goes to the stub server asynchronously, so the test waits until the frame
        // holds an OtpFragment before reading any SMS.
        waitFor("the code screen", () -> login.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof OtpFragment);
        List<JsonObject> sms = server.takeSms();
        // Exactly one SMS is required; a second SMS would mean a duplicate send, and none would
        // mean the request never reached the server.
        assertEquals(1, sms.size());
        return sms.get(0).get("code").getAsString();
    }

    @Test
    public void askingForACodeOpensTheCodeScreenOrTheRegistrationPage() throws Exception {
        // With activity checking on, starting an intent nobody can resolve throws instead of being
        // recorded, which is what makes the browser registration matter.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        registerBrowser();
        LoginActivity login = loginScreen();
        type(login, R.id.edtMobile, "0555000111");
        login.findViewById(R.id.btnLogin).performClick();
        // 0555000111 is unknown to the server, so a message appears and nothing starts at once;
        // the browser opens only after one more second of looper time.
        assertTrue(shows(login, "This phone number is not registered"));
        assertNull(shadowOf(login).getNextStartedActivity());
        idleFor(1);
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(REGISTRATION, browser.getDataString());

        // The same screen then accepts a registered number, and the code screen echoes the phone
        // exactly as typed.
        askCode(login, "0501234567");
        assertEquals("0501234567", ((TextView) login.findViewById(R.id.tv_phone)).getText().toString());
    }

    @Test
    public void theRightCodeLogsInAndOpensTheMainScreen() {
        // Saved before login so the device token can be checked on the server side at the end.
        Utils.INSTANCE.savePreferencesString(context, "PREF_FCM_TOKEN", "fcm-1");
        LoginActivity login = loginScreen();
        String code = askCode(login, "0501234567");

        // Picks a code that cannot match: if the texted code is 0000 the test types 1111,
        // otherwise 0000.
        type(login, R.id.edtOtp, code.equals("0000") ? "1111" : "0000");
        login.findViewById(R.id.btnConfirmCode).performClick();
        assertTrue(shows(login, "Wrong verification code"));

        type(login, R.id.edtOtp, code);
        login.findViewById(R.id.btnConfirmCode).performClick();
        // A one-element array lets the lambda store the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        waitFor("the main screen", () -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(login.isFinishing());

        // After login the profile fields are stored in preferences; the mobile is kept without its
        // leading zero, so 0501234567 is saved as 501234567.
        assertEquals(1L, Utils.INSTANCE.getPreferencesInt(context, "driver_id"));
        assertEquals("Ahmed", Utils.INSTANCE.getPreferencesString(context, "first_name"));
        assertEquals("Alharbi", Utils.INSTANCE.getPreferencesString(context, "last_name"));
        assertEquals(server.url() + "/storage/driver1.png", Utils.INSTANCE.getPreferencesString(context, "PROFILE_URL"));
        assertEquals("35.50", Utils.INSTANCE.getPreferencesString(context, "balance"));
        assertEquals("501234567", Utils.INSTANCE.getPreferencesString(context, "MOBILE_NO"));
        assertEquals("4.8", Utils.INSTANCE.getPreferencesString(context, "rating"));
        String token = Utils.INSTANCE.getPreferencesString(context, "user_token");
        assertNotNull(token);
        // The user token is also written to the Firebase database node of driver 1, possibly after
        // the screen changes, so the test polls for it.
        waitFor("the Firebase user token", () -> server.db("drivers/1/user_token").isJsonPrimitive());
        assertEquals(token, server.db("drivers/1/user_token").getAsString());
        // Logging in also puts the driver online, which the server reports as online equal to 1.
        waitFor("the driver to go online", () -> server.call("getStatus", obj("driver_id", 1L), "en")
                .getAsJsonObject("body").get("online").getAsInt() == 1);

        // Sends and verifies a code for the same phone directly on the server, without the app, to
        // read back the driver record; the test expects it to hold the token saved before login
        // and the android device type.
        JsonObject again = obj("phone", "501234567");
        server.call("sendOTP", again, "en");
        again.addProperty("otp", server.takeSms().get(0).get("code").getAsString());
        JsonObject sent = server.call("verifyOTP", again, "en").getAsJsonObject("body").getAsJsonObject("data");
        assertEquals("fcm-1", sent.get("device_token").getAsString());
        assertEquals("android", sent.get("device_type").getAsString());
    }

    @Test
    public void aDriverWhoChoseArabicLogsInWithTheTextedCode() {
        // Choosing Arabic and pressing the action button starts the login screen; that started
        // intent is handed to loginScreen so the locale choice carries over.
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        startUp.findViewById(R.id.arabic).performClick();
        startUp.findViewById(R.id.fab).performClick();
        LoginActivity login = loginScreen(shadowOf(startUp).getNextStartedActivity());
        type(login, R.id.edtOtp, askCode(login, "0509876543"));
        login.findViewById(R.id.btnConfirmCode).performClick();
        Intent[] started = new Intent[1];
        waitFor("the main screen", () -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void resendAppearsWhenTheCountdownEndsAndSendsANewCode() {
        LoginActivity login = loginScreen();
        askCode(login, "0501234567");
        View resend = login.findViewById(R.id.tvResend);
        // After 59 seconds of virtual time the resend link is still hidden; two more seconds show
        // it, so it appears between 59 and 61 seconds after the code screen opens.
        idleFor(59);
        assertEquals(View.GONE, resend.getVisibility());
        idleFor(2);
        assertEquals(View.VISIBLE, resend.getVisibility());

        // Resending hides the link again and texts a new code to the same number without the
        // leading zero; the countdown restarts with the same 59-to-61 second window.
        resend.performClick();
        waitFor("the countdown to restart", () -> resend.getVisibility() == View.GONE);
        List<JsonObject> sms = server.takeSms();
        assertEquals(1, sms.size());
        assertEquals("501234567", sms.get(0).get("to").getAsString());
        idleFor(59);
        assertEquals(View.GONE, resend.getVisibility());
        idleFor(2);
        assertEquals(View.VISIBLE, resend.getVisibility());
    }

    @Test
    public void forgotPasswordTextsANewPasswordAndCloses() {
        LoginActivity login = loginScreen();
        // The forgot-password link starts its own activity, which the test builds from the
        // recorded intent.
        login.findViewById(R.id.tvForgotPwd).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());

        // As on the login screen, the send button lives in a fragment, so the test waits for it
        // after setup.
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, next).setup().get();
        waitFor("the forgot-password fragment", () -> forgot.findViewById(R.id.btnSendCode) != null);
        type(forgot, R.id.edtMobile, "0509876543");
        forgot.findViewById(R.id.btnSendCode).performClick();
        // A new password is texted to the number without its leading zero, and the screen finishes
        // itself after one second of looper time.
        assertTrue(shows(forgot, "A new password was sent to your phone"));
        List<JsonObject> sms = server.takeSms();
        assertEquals(1, sms.size());
        assertEquals("509876543", sms.get(0).get("to").getAsString());
        idleFor(1);
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void registrationLinkOpensTheBrowserOrSaysThereIsNone() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        LoginActivity login = loginScreen();
        login.findViewById(R.id.tvRegistration).performClick();
        // No browser is registered yet, so the link shows the R.string.browser message and starts
        // nothing.
        assertTrue(shows(login, login.getString(R.string.browser)));
        assertNull(shadowOf(login).getNextStartedActivity());

        // Once a browser can resolve http view intents, the same click starts it with the
        // registration address.
        registerBrowser();
        login.findViewById(R.id.tvRegistration).performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(REGISTRATION, browser.getDataString());
    }

    @Test
    public void emptyFieldsAreRefusedWithoutACall() {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.btnLogin).performClick();
        // Runs the pending main-looper work so the error set on the input layout is in place
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.enter_mobile), ((TextInputLayout) login.findViewById(R.id.tilMobile)).getError().toString());

        // The code screen refuses an empty code the same way, through the tilOtp layout, and
        // starts no activity.
        askCode(login, "0501234567");
        login.findViewById(R.id.btnConfirmCode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.enter_otp), ((TextInputLayout) login.findViewById(R.id.tilOtp)).getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        waitFor("the forgot-password fragment", () -> forgot.findViewById(R.id.btnSendCode) != null);
        forgot.findViewById(R.id.btnSendCode).performClick();
        assertTrue(shows(forgot, forgot.getString(R.string.enter_mobile)));
        // An empty phone on the forgot-password screen shows the enter_mobile message and no SMS
        // reaches the server.
        assertTrue(server.takeSms().isEmpty());
    }

    private void registerBrowser() throws Exception {
        // Adds a fake browser activity to the package manager so ACTION_VIEW intents for http URLs
        // can resolve.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        // The DEFAULT category is needed because implicit intents started with startActivity only
        // match filters that declare it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /**
     * Builds a one-key request body; Gson turns the value into a JSON tree, so 1L becomes a number
     * rather than a string.
     */
    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, new Gson().toJsonTree(value));
        return o;
    }
}
