/*
 * Covers the login jobs: signing in by card or IC, form validation toasts, server refusals and
 * no-connection dialogs, a Facebook registration, forgotten passwords and logout. Tests drive the
 * login screen's radio buttons, fields and submit through the JobTestCase helpers. They then check
 * toasts via ShadowToast, error or success dialogs via dialogText, the request body BackendServer
 * recorded, and what LoginDao and SettingsStore hold afterwards. firstRun exposes the
 * ActivityController so that lifecycle tests can pause, stop, resume and recreate Activity_Base
 * while a login is in flight; InboxInviteJobTest reuses it too.
 */
package com.galvadex.cityexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.utils.SettingsStore;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginJobTest extends JobTestCase {


    /** The text of the message dialog shown under this tag, which the user then closes. */
    static String dialogText(final Activity_Base base, final String tag) {
        // The text is read before the dialog is dismissed, and run(200) lets the dismissal finish
        // so that a later call with the same tag waits for a new dialog instead of finding this
        // one.
        waitFor("dialog " + tag, () -> base.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment shown = (DialogFragment) base.getSupportFragmentManager().findFragmentByTag(tag);
        String text = texts(shown.getDialog().getWindow().getDecorView());
        shown.dismiss();
        run(200);
        return text;
    }


    /** Job 15 by IC: the member lands on the dashboard and keeps the session the server opened. */
    @Test
    public void signsInByIc() {
        Activity_Base base = startApp(true);
        View login = waitForScreen(base, "User Login").getView();
        // rdIc switches the form to the IC field, so the submit sends the IC login request.
        login.findViewById(R.id.rdIc).performClick();
        type(login, R.id.fragment_login_ic, "900101101234");
        type(login, R.id.fragment_login_pass, "secret1");
        login.findViewById(R.id.fragment_login_submit).performClick();
        waitForScreen(base, "My Profile");
        assertEquals("cex_login_nric", lastRequest("index_cex.php").body.get("tag").getAsString());
        // The session token saved on the device must equal the one the backend stored for member
        // 1.
        assertEquals(backend.member("1").get("session_token").getAsString(), SettingsStore.getLoginSession(app));
        assertEquals("Aisyah Rahman", new LoginDao(Activity_Base.getDatabase(app)).getUser().getName());
    }

    /** The login form's checks stop the request; a refused login and no connection show the error dialog. */
    @Test
    public void loginChecksAndErrors() {
        Activity_Base base = startApp(true);
        View login = waitForScreen(base, "User Login").getView();
        View submit = login.findViewById(R.id.fragment_login_submit);
        // An empty form in the default mode fails on the card number, so card number is the mode
        // the form starts in.
        submit.performClick();
        assertEquals("Card Number cannot be empty.", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.rdIc).performClick();
        // Eleven digits, one short of the twelve used in signsInByIc, makes the IC invalid.
        type(login, R.id.fragment_login_ic, "90010110123");
        submit.performClick();
        assertEquals("IC No. not valid. Please reenter.", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.rdOtherId).performClick();
        submit.performClick();
        assertEquals("Other Id cannot be empty.", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.rdCardNo).performClick();
        type(login, R.id.fragment_login_card, "6000100010001");
        submit.performClick();
        assertEquals("Fields cannot be empty.", ShadowToast.getTextOfLatestToast());
        // Five characters is one below the six-character minimum the toast names.
        type(login, R.id.fragment_login_pass, "secre");
        submit.performClick();
        assertEquals("Your password should consist at least 6 characters.", ShadowToast.getTextOfLatestToast());
        // None of the failed checks reached the server, so no login request was recorded.
        assertEquals(null, lastRequest("index_cex.php"));

        type(login, R.id.fragment_login_pass, "secret2");
        submit.performClick();
        assertTrue(dialogText(base, "error").contains("Invalid card number or password."));
        // With the server stopped, the same valid form fails with No Connection, and no user is
        // stored.
        backend.stop();
        submit.performClick();
        assertTrue(dialogText(base, "error").contains("No Connection"));
        assertFalse(new LoginDao(Activity_Base.getDatabase(app)).hasUser());
    }

    /** Job 16: a new Facebook user (111) completes the registration dialog and is signed in (110). */
    @Test
    public void facebookUserRegistersThroughTheDialog() throws Exception {
        Activity_Base base = startApp(true);
        waitForScreen(base, "User Login");
        JSONObject user = new JSONObject().put("id", "fb42").put("name", "Farid Ismail").put("email", "farid@mail.example")
                .put("birthday", "07/04/1990").put("gender", "male");
        // Opening the session hands this user to LoginFragment.sessionCallback; the mph_facebook
        // request that follows leads to the registration dialog.
        com.facebook.Session.open(user, LoginFragment.sessionCallback);
        waitFor("the registration dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals("mph_facebook", lastRequest("index_cex.php").body.get("tag").getAsString());
        // The dialog is prefilled from the Facebook user's email and name, and only IC and phone
        // are typed in.
        assertEquals("farid@mail.example", ((TextView) form.findViewById(R.id.custom_reg_email)).getText().toString());
        assertEquals("Farid Ismail", ((TextView) form.findViewById(R.id.custom_reg_name)).getText().toString());
        ((EditText) form.findViewById(R.id.custom_reg_ic)).setText("900704105678");
        ((EditText) form.findViewById(R.id.custom_reg_phone)).setText("0171112222");
        form.findViewById(R.id.custom_reg_create).performClick();
        // The dialog closes on Create before the profile screen shows.
        assertFalse(form.isShowing());
        waitForScreen(base, "My Profile");

        JSONObject sent = new JSONObject(lastRequest("index_cex.php").body.toString());
        assertEquals("mph_facebook_register", sent.getString("tag"));
        // The birthday given month first with slashes is sent in year-month-day form.
        assertEquals("1990-07-04", sent.getString("birthday"));
        // The registration creates member 2, holding the Facebook id.
        assertEquals("fb42", backend.member("2").get("facebookid").getAsString());
        assertEquals("Farid Ismail", new LoginDao(Activity_Base.getDatabase(app)).getUser().getName());
        assertEquals("0", SettingsStore.getLoginSession(app));
        assertFalse(com.facebook.Session.getActiveSession().isOpened());
    }

    /** The first run's Activity_Base, by its controller, on the login screen. */
    static ActivityController<Activity_Base> firstRun(Application app) {
        // The same first-run setup as startApp, but the controller is kept so tests can drive the
        // activity's lifecycle.
        app.getSharedPreferences("com.galvadex.cex", Context.MODE_PRIVATE).edit().putBoolean("Appfirstrun", true).commit();
        Activity_Splash splash = Robolectric.buildActivity(Activity_Splash.class).setup().get();
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity on the
        // next line still returns it.
        waitFor("the splash to open Activity_Base", () -> shadowOf(splash).peekNextStartedActivity() != null);
        ActivityController<Activity_Base> base = Robolectric.buildActivity(Activity_Base.class, shadowOf(splash).getNextStartedActivity()).setup();
        waitForScreen(base.get(), "User Login");
        return base;
    }

    /** A login still running when the app goes to the background, or when the screen is recreated, ends in its reply. */
    @Test
    public void loginOutlivesBackgroundAndRecreation() {
        ActivityController<Activity_Base> base = firstRun(app);
        View login = screen(base.get()).getView();
        login.findViewById(R.id.rdCardNo).performClick();
        type(login, R.id.fragment_login_card, "6000100010001");
        type(login, R.id.fragment_login_pass, "secret2");
        // The submit and the move to the background both happen while the test holds backend's
        // monitor, so the activity is already stopped when the test lets go and waits for the
        // reply.
        synchronized (backend) {
            login.findViewById(R.id.fragment_login_submit).performClick();
            base.pause().saveInstanceState(new Bundle()).stop();
        }
        // The refusal's error fragment has to appear while the activity is stopped; only after
        // that is the activity started and resumed and the dialog read.
        waitFor("the refusal", () -> base.get().getSupportFragmentManager().findFragmentByTag("error") != null);
        base.start().resume();
        assertTrue(dialogText(base.get(), "error").contains("Invalid card number or password."));

        type(login, R.id.fragment_login_pass, "secret1");
        synchronized (backend) {
            login.findViewById(R.id.fragment_login_submit).performClick();
            // recreate replaces the activity while the login is still running; the reply must
            // still reach My Profile and leave no loading fragment behind.
            base.recreate();
        }
        waitForScreen(base.get(), "My Profile");
        assertNull(base.get().getSupportFragmentManager().findFragmentByTag("loading"));
    }

    /** Job 19: a new password is sent for the card and phone given; the screen returns to login. */
    @Test
    public void forgotPasswordByCard() {
        Activity_Base base = startApp(true);
        waitForScreen(base, "User Login").getView().findViewById(R.id.fragment_login_forgotpass).performClick();
        View forgot = waitForScreen(base, "Forgot Password").getView();
        type(forgot, R.id.login_forgotpass_phone, "0123456789");
        type(forgot, R.id.login_forgotpass_card, "6000100010001");
        forgot.findViewById(R.id.login_forgotpass_submit).performClick();
        // The success dialog names the phone the new password was sent to, and afterwards the
        // screen returns to login.
        assertTrue(dialogText(base, "success").contains("A new password has been sent to 0123456789."));
        waitForScreen(base, "User Login");
        // The new password is generated by the server, so the test can only check that it differs
        // from the old one.
        assertNotEquals("secret1", backend.member("1").get("password").getAsString());
    }

    /** Forgot password's checks, and the server's refusal for details that match no member. */
    @Test
    public void forgotPasswordChecks() {
        Activity_Base base = startApp(true);
        waitForScreen(base, "User Login").getView().findViewById(R.id.fragment_login_forgotpass).performClick();
        View forgot = waitForScreen(base, "Forgot Password").getView();
        View submit = forgot.findViewById(R.id.login_forgotpass_submit);
        // The checks run in order: phone first, then card number, then the IC field once rdIc is
        // chosen.
        submit.performClick();
        assertEquals("Phone number cannot be empty.", ShadowToast.getTextOfLatestToast());
        type(forgot, R.id.login_forgotpass_phone, "0199999999");
        submit.performClick();
        assertEquals("Card number cannot be empty.", ShadowToast.getTextOfLatestToast());
        forgot.findViewById(R.id.rdIc).performClick();
        submit.performClick();
        assertEquals("Nric cannot be empty.", ShadowToast.getTextOfLatestToast());
        type(forgot, R.id.login_forgotpass_ic, "900101101234");
        submit.performClick();
        // Once the IC is filled in, the request reaches the server, which refuses it; the body
        // carries the IC, and the forgot screen stays shown.
        assertTrue(dialogText(base, "error").contains("No member matches the details given."));
        assertEquals("900101101234", lastRequest("index_cex.php").body.get("nric").getAsString());
        assertTrue(forgot.isShown());
    }

    /** Job 21: logging out in Settings forgets the member, the session and the balance. */
    @Test
    public void logoutInSettings() {
        Activity_Base base = signIn();
        // The transaction file is written after sign-in, so the wait ensures logout is tested
        // against a file that exists.
        waitFor("the balance", () -> new File(app.getFilesDir(), "transaction").exists());
        // Drawer row 7 is list position 8.
        openDrawerRow(base, 7);
        SettingsFragment settings = (SettingsFragment) waitForScreen(base, "Settings");
        ListView rows = (ListView) settings.getView();
        // The logout preference's adapter position is found by identity, since the Settings list
        // is built from preferences.
        int row = 0;
        while (rows.getAdapter().getItem(row) != settings.findPreference("settings_account_logout")) row++;
        rows.performItemClick(null, row, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // After confirming, five looper slices let the logout finish and its toast show.
        run(500);
        assertEquals("Successfully Logout", ShadowToast.getTextOfLatestToast());
        assertFalse(new LoginDao(Activity_Base.getDatabase(app)).hasUser());
        assertFalse(new File(app.getFilesDir(), "transaction").exists());
        // Logout leaves an empty session string, not the token the sign-in saved.
        assertEquals("", SettingsStore.getLoginSession(app));
    }
}
