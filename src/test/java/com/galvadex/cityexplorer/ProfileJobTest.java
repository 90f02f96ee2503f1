/*
 * Drives the member screens end to end under Robolectric through the JobTestCase helpers. It
 * covers the first-run sign-up with phone verification and its form checks, adding a merchant's
 * virtual card from a store's info, and editing the profile with its photo and password checks.
 * Each test starts the app and clicks views found by id. It then asserts on toasts, field errors,
 * dialog texts, the last request the test backend received, that backend's stored member records
 * and the local database. The steps within a test must run in order, since each screen is reached
 * from the one before and later assertions read state the earlier clicks left.
 */
package com.galvadex.cityexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvadex.cex.database.LoginDao;
import com.galvadex.cex.utils.ImageUtils;
import com.galvadex.cex.utils.SettingsStore;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes Bitmap creation and PNG compression run for real, which the photo
 * test needs to write the picked and cropped images.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobTest extends JobTestCase {


    /**
     * Returns the error text set on the EditText with this id, or null when none is set, so
     * assertEquals can compare it directly; the cast fails if the id names any other kind of view.
     */
    private static String error(View screen, int id) {
        CharSequence error = ((EditText) screen.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }


    /** Opens the sign-up screen from the first run's login screen and verifies the phone. */
    private View verifiedSignUp(Activity_Base base) {
        // The sign-up link is on the login screen, so this helper only works when the caller
        // started the app on that screen.
        waitForScreen(base, "User Login").getView().findViewById(R.id.fragment_login_signup).performClick();
        View form = waitForScreen(base, "Member Register").getView();
        // Before verification only the phone-verification part of the form is visible; the member
        // fields appear afterwards.
        assertEquals(View.VISIBLE, form.findViewById(R.id.fragment_cardreg_verify_layout).getVisibility());
        type(form, R.id.fragment_cardreg_verify_phone, "0175556666");
        form.findViewById(R.id.fragment_cardreg_verify_req).performClick();
        assertTrue(LoginJobTest.dialogText(base, "Success").contains("A verification code has been sent to 0175556666."));
        // The code the test backend recorded for this number is typed back, so verification
        // succeeds without a real SMS.
        type(form, R.id.fragment_cardreg_verify_code, backend.smsCode("0175556666"));
        form.findViewById(R.id.fragment_cardreg_verify_submit).performClick();
        assertTrue(LoginJobTest.dialogText(base, "Success").contains("Phone number verified."));
        // After verification the form switches to its no-card layout and shows the verified
        // number, which the member fields below are filled against.
        assertEquals(View.VISIBLE, form.findViewById(R.id.fragment_cardreg_nocard_layout).getVisibility());
        assertEquals("0175556666", ((TextView) form.findViewById(R.id.fragment_cardreg_phone)).getText().toString());
        return form;
    }

    /**
     * Types the five text fields in form order; an empty string clears a field, which
     * registrationChecks uses to leave email and passwords blank.
     */
    private static void fill(View form, String name, String ic, String email, String pass, String repass) {
        type(form, R.id.fragment_cardreg_name, name);
        type(form, R.id.fragment_cardreg_icno, ic);
        type(form, R.id.fragment_cardreg_email, email);
        type(form, R.id.fragment_cardreg_pass, pass);
        type(form, R.id.fragment_cardreg_repass, repass);
    }

    /** Job 17: a verified phone, the form, cex_register, then the balance opens the dashboard. */
    @Test
    public void registersWithAVerifiedPhone() {
        Activity_Base base = startApp(true);
        View form = verifiedSignUp(base);
        fill(form, "Mei Ling Tan", "950505105555", "meiling@mail.example", "mypass1", "mypass1");
        ((CheckBox) form.findViewById(R.id.fragment_cardreg_chckterms)).setChecked(true);
        // Submit is enabled only after the terms box is checked, as registrationChecks asserts, so
        // the box must be ticked before this click.
        form.findViewById(R.id.fragment_cardreg_submit).performClick();
        assertTrue(LoginJobTest.dialogText(base, "Success").contains("Registration successful."));
        waitForScreen(base, "My Profile");
        // The last request must be the registration itself, sent after the verification requests
        // made earlier.
        assertEquals("cex_register", lastRequest("index_cex.php").body.get("tag").getAsString());
        // The new member is read back as "2"; the tests that use signIn read their member as "1".
        JsonObject member = backend.member("2");
        assertEquals("1", member.get("is_phone_verified").getAsString());
        // A successful registration must leave the user in the local database and the backend's
        // session token in the settings.
        assertEquals("Mei Ling Tan", new LoginDao(Activity_Base.getDatabase(app)).getUser().getName());
        assertEquals(member.get("session_token").getAsString(), SettingsStore.getLoginSession(app));
    }

    /** The verification and form checks, a wrong code, and an IC the server already holds. */
    @Test
    public void registrationChecks() {
        Activity_Base base = startApp(true);
        waitForScreen(base, "User Login").getView().findViewById(R.id.fragment_login_signup).performClick();
        View form = waitForScreen(base, "Member Register").getView();
        // With the phone field empty, asking for a code only shows a toast.
        form.findViewById(R.id.fragment_cardreg_verify_req).performClick();
        assertEquals("Phone Number cannot be empty.", ShadowToast.getTextOfLatestToast());
        type(form, R.id.fragment_cardreg_verify_phone, "0175556666");
        // Submitting without a code is caught the same way.
        form.findViewById(R.id.fragment_cardreg_verify_submit).performClick();
        assertEquals("Verification Code cannot be empty.", ShadowToast.getTextOfLatestToast());
        // A code other than the one issued comes back as an error dialog.
        type(form, R.id.fragment_cardreg_verify_code, "000000");
        form.findViewById(R.id.fragment_cardreg_verify_submit).performClick();
        assertTrue(LoginJobTest.dialogText(base, "error").contains("Invalid verification code."));
        // Back leaves the form, so verifiedSignUp can open it again from the login screen.
        base.onBackPressed();

        form = verifiedSignUp(base);
        View submit = form.findViewById(R.id.fragment_cardreg_submit);
        assertFalse(submit.isEnabled());
        ((CheckBox) form.findViewById(R.id.fragment_cardreg_chckterms)).setChecked(true);
        submit.performClick();
        // The checks run one field at a time, IC number first, and a click stops at the first
        // failure; each later step fixes one field and reveals the next error.
        assertEquals("IC No. Or Other Id is required.", error(form, R.id.fragment_cardreg_icno));
        // An eight-digit IC number is rejected. The four-letter name is kept so that it fails the
        // later six-character name check.
        fill(form, "Mei", "95050510", "", "", "");
        submit.performClick();
        assertEquals("IC No. is not valid. Please reenter.", error(form, R.id.fragment_cardreg_icno));
        type(form, R.id.fragment_cardreg_icno, "900101101234");
        submit.performClick();
        assertEquals("Your Name should consist of at least 6 characters", error(form, R.id.fragment_cardreg_name));
        type(form, R.id.fragment_cardreg_name, "Mei Ling Tan");
        submit.performClick();
        assertEquals("Your email address is not valid", error(form, R.id.fragment_cardreg_email));
        type(form, R.id.fragment_cardreg_email, "meiling@mail.example");
        submit.performClick();
        assertEquals("Password is required.", error(form, R.id.fragment_cardreg_pass));
        type(form, R.id.fragment_cardreg_pass, "mypass1");
        type(form, R.id.fragment_cardreg_repass, "mypass2");
        submit.performClick();
        assertEquals("Password not match.", error(form, R.id.fragment_cardreg_repass));
        // None of the failed submits reached the server: the last request is still the code
        // verification.
        assertEquals("verify_reg_tac", lastRequest("index_cex.php").body.get("tag").getAsString());

        type(form, R.id.fragment_cardreg_repass, "mypass1");
        submit.performClick();
        // With every field valid, the IC number is refused because the server already holds it; it
        // is the same number addsMerchantCardFromStoreInfo finds on the signed-in member's form.
        assertTrue(LoginJobTest.dialogText(base, "error").contains("This IC No. is already registered."));
        // A refused registration leaves no local user.
        assertFalse(new LoginDao(Activity_Base.getDatabase(app)).hasUser());
    }

    /** Taps the outlet's row in the card merchants list and waits for its store info. */
    private static Fragment openOutlet(Activity_Base base, String name) {
        // Drawer row 2 opens the store locator list of card merchants.
        openDrawerRow(base, 2);
        final Fragment list = waitForScreen(base, "Store Locators");
        // The list fills asynchronously, so the wait must see the name before the rows are
        // scanned.
        waitFor("the outlets", () -> texts(list.getView()).contains(name));
        ListView rows = (ListView) list.getView().findViewById(R.id.merchant_listview);
        int row = 0;
        while (!texts(rows.getAdapter().getView(row, null, rows)).contains(name)) row++;
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        return waitForScreen(base, "Store Info");
    }

    /** Job 18: a member adds a merchant's virtual card from its store info. */
    @Test
    public void addsMerchantCardFromStoreInfo() {
        Activity_Base base = signIn();
        // Waits for the transaction file, which the app has written once the balance load is done.
        waitFor("the balance", () -> new File(app.getFilesDir(), "transaction").exists());
        // For an outlet whose merchant card the member already holds, the card indicator only
        // shows a toast.
        openOutlet(base, "Kopi Corner Petaling Jaya").getView().findViewById(R.id.merchant_info_card_ind).performClick();
        assertEquals("You are already a member for this merchant.", ShadowToast.getTextOfLatestToast());

        // For a merchant without a card, the indicator opens the register form in add-card mode,
        // already showing the member's IC number.
        openOutlet(base, "Glow Spa Bangsar").getView().findViewById(R.id.merchant_info_card_ind).performClick();
        View form = waitForScreen(base, "Member Register").getView();
        assertTrue(texts(form).contains("Would you like to register virtual card for Glow Spa Bangsar"));
        assertTrue(texts(form).contains("900101101234"));
        ((CheckBox) form.findViewById(R.id.fragment_cardreg_chckterms)).setChecked(true);
        form.findViewById(R.id.fragment_cardreg_submit).performClick();
        assertTrue(LoginJobTest.dialogText(base, "Success").contains("Merchant card added."));
        waitForScreen(base, "My Profile");
        JsonObject sent = lastRequest("index_cex.php").body;
        assertEquals("cex_add_card", sent.get("tag").getAsString());
        // The request names the merchant by id, and the loop below looks for that same id among
        // the member's cards on the backend.
        assertEquals("M3", sent.get("merchant_id").getAsString());
        // ORing over all cards makes the check independent of the order of the member's cards.
        boolean added = false;
        for (JsonElement card : backend.member("1").getAsJsonArray("cards")) {
            added |= card.getAsJsonObject().get("merchantId").getAsString().equals("M3");
        }
        assertTrue(added);
    }

    /**
     * Finds the dashboard's Edit Profile entry by its label, not its position. Every menu child is
     * cast to TextView.
     */
    private static View openEditProfile(Activity_Base base) {
        ViewGroup menu = (ViewGroup) waitForScreen(base, "My Profile").getView().findViewById(R.id.fragment_dashboard_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (((TextView) menu.getChildAt(i)).getText().toString().equals("Edit Profile")) menu.getChildAt(i).performClick();
        }
        final View screen = waitForScreen(base, "Edit Profile").getView();
        // The fields are filled by an asynchronous load; waiting for the stored address means text
        // typed afterwards comes after that load.
        waitFor("the profile", () -> "12 Jalan Ampang".equals(((TextView) screen.findViewById(R.id.login_editprofile_addr)).getText().toString()));
        return screen;
    }

    /** Job 20: the profile loads, a chosen and cropped photo and a new address are saved. */
    @Test
    public void editProfileSavesFormAndPhoto() throws Exception {
        Activity_Base base = signIn();
        View screen = openEditProfile(base);
        // The birthday is shown day first, while the backend stores it as a timestamp, as the
        // assertion on the saved member shows.
        assertEquals("01-01-1990", ((TextView) screen.findViewById(R.id.login_editprofile_dob)).getText().toString());

        screen.findViewById(R.id.login_editprofile_editimg).performClick();
        // Item 2 of the photo dialog starts a picker activity, whose result is returned below;
        // item 0, used in the next test, clears the photo.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        File picked = new File(app.getCacheDir(), "picked.png");
        // Writes a 60 by 60 PNG to the cache and returns its file Uri as the picker's result,
        // which makes the app start its crop activity.
        Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picked));
        shadowOf(base).receiveResult(shadowOf(base).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // the crop screen writes its result where it was asked to
        Intent crop = shadowOf(base).getNextStartedActivity();
        // The crop intent carries the output Uri the app will read. The test writes a 40 by 40 PNG
        // there and returns RESULT_OK with an empty intent, so the app must take the image from
        // that path and not from the result data.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(output.getPath()));
        shadowOf(base).receiveResult(crop, Activity.RESULT_OK, new Intent());

        type(screen, R.id.login_editprofile_addr, "8 Jalan Tun Razak");
        // Saving is a menu action, not a button in the screen's view.
        shadowOf(base).clickMenuItem(R.id.menu_action_save);
        assertTrue(LoginJobTest.dialogText(base, "success").contains("Your profile has been updated."));
        waitForScreen(base, "My Profile");
        JsonObject member = backend.member("1");
        assertEquals("8 Jalan Tun Razak", member.get("address").getAsString());
        // The day-first date shown on screen must be sent back in the server's timestamp form.
        assertEquals("1990-01-01 00:00:00", member.get("birthday").getAsString());
        // A non-empty profile_pic shows the cropped image went up with the save.
        assertFalse(lastRequest("index_cex.php").body.get("profile_pic").getAsString().isEmpty());
        // the picture the drawer, login and logout use
        assertTrue(ImageUtils.getFile(app, 2, null, null, null).exists());
    }

    /** The edit form's checks, a wrong old password, and a deleted photo. */
    @Test
    public void editProfileChecksAndPhotoDelete() {
        Activity_Base base = signIn();
        View screen = openEditProfile(base);
        // Each save below fails on one check, and the next lines fix that field. The order follows
        // the app's checks: address, email, then the password fields.
        type(screen, R.id.login_editprofile_addr, "");
        shadowOf(base).clickMenuItem(R.id.menu_action_save);
        assertTrue(LoginJobTest.dialogText(base, "error").contains("Address field cannot be empty."));
        type(screen, R.id.login_editprofile_addr, "12 Jalan Ampang");
        type(screen, R.id.login_editprofile_email, "aisyah");
        shadowOf(base).clickMenuItem(R.id.menu_action_save);
        assertTrue(LoginJobTest.dialogText(base, "error").contains(app.getString(R.string.dlg_msg_invalid_email)));
        type(screen, R.id.login_editprofile_email, "aisyah@mail.example");
        ((CompoundButton) screen.findViewById(R.id.login_editprofile_change_password_switch)).setChecked(true);
        // The five-character old password fails a check with this resource's message; the
        // seven-character one typed next gets past it and fails only at the final save.
        type(screen, R.id.login_editprofile_oldpassword, "secre");
        shadowOf(base).clickMenuItem(R.id.menu_action_save);
        assertTrue(LoginJobTest.dialogText(base, "error").contains(app.getString(R.string.dlg_msg_old_pass_not_match)));
        type(screen, R.id.login_editprofile_oldpassword, "secret9");
        // A new password without a matching confirmation fails next.
        type(screen, R.id.login_editprofile_newpassword, "newpas");
        shadowOf(base).clickMenuItem(R.id.menu_action_save);
        assertTrue(LoginJobTest.dialogText(base, "error").contains(app.getString(R.string.dlg_msg_new_pass_not_match)));
        // Matching three-character passwords fail the length check.
        type(screen, R.id.login_editprofile_newpassword, "new");
        type(screen, R.id.login_editprofile_confirmnewpassword, "new");
        shadowOf(base).clickMenuItem(R.id.menu_action_save);
        assertTrue(LoginJobTest.dialogText(base, "error").contains(app.getString(R.string.dlg_msg_pass_not_enough)));
        type(screen, R.id.login_editprofile_newpassword, "newpass");
        type(screen, R.id.login_editprofile_confirmnewpassword, "newpass");
        shadowOf(base).clickMenuItem(R.id.menu_action_save);
        // Every check on the form now passes, but the old password differs from the stored one,
        // and the stored password stays unchanged.
        assertTrue(LoginJobTest.dialogText(base, "error").contains("Old password does not match."));
        assertEquals("secret1", backend.member("1").get("password").getAsString());

        ((CompoundButton) screen.findViewById(R.id.login_editprofile_change_password_switch)).setChecked(false);
        screen.findViewById(R.id.login_editprofile_editimg).performClick();
        // Item 0 of the photo dialog clears the picture, so the save sends an empty profile_pic.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(base).clickMenuItem(R.id.menu_action_save);
        assertTrue(LoginJobTest.dialogText(base, "success").contains("Your profile has been updated."));
        JsonObject sent = lastRequest("index_cex.php").body;
        assertEquals("", sent.get("profile_pic").getAsString());
        // With the switch off again, no new password is sent.
        assertFalse(sent.has("newPassword"));
    }
}
