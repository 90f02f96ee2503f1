/*
 * Drives the signed-in dashboard against the local BackendServer from JobTestCase. Each test
 * checks both what the screens show and the requests or member data the backend recorded.
 * dashboard waits for the My Profile screen with a given points text, and page switches its pager.
 * link and useVoucher first dismiss any leftover error dialog, then wait for either success or a
 * new error. request and count look up the backend's recorded requests by the path's last segment.
 * Member 1 is the default signed-in member; member 5 signs in by IC and starts with no card.
 */
package com.galvadex.cityexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvadex.backend.BackendServer;
import com.google.gson.JsonElement;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Jobs 22, 23, 24, 27 and 28: the signed-in dashboard's cards, points, redemptions and vouchers. */
public class AccountJobTest extends JobTestCase {

    /** Job 22: the balance fetched after login fills the cover flow; a card opens its QR, search by type moves to it. */
    @Test
    public void cardsShowTheirQrAndSearchFindsAType() {
        Activity_Base base = signIn();
        Fragment dashboard = dashboard(base, "1200 Points");
        // The balance request after login carries user 1.
        assertEquals("1", request("getbalance_cex.php").params.get("user_id"));
        View cards = dashboard.getView();
        FeatureCoverFlow coverFlow = (FeatureCoverFlow) cards.findViewById(R.id.coverflow);
        assertTrue(texts(coverFlow).contains("6000100010002"));

        // Index 1 is the card whose card_pos_id text is "1"; tap finds it among the cover flow's
        // children.
        tap(coverFlow, 1);
        Dialog qr = ShadowDialog.getLatestDialog();
        assertEquals("Card Number : 6000100010002", text(qr.findViewById(R.id.fragment_member_card_card_no)));
        assertEquals("Card Type : Kopi Corner Card", text(qr.findViewById(R.id.fragment_member_card_card_type)));
        assertEquals("Expiry Date : 31-12-2027", text(qr.findViewById(R.id.fragment_member_card_exp_dt)));
        // The QR must be a real bitmap, not a placeholder drawable.
        assertNotNull(((BitmapDrawable) ((ImageView) qr.findViewById(R.id.profile_qr_img)).getDrawable()).getBitmap());
        qr.findViewById(R.id.fragment_member_card_close).performClick();

        AutoCompleteTextView search = (AutoCompleteTextView) cards.findViewById(R.id.fragment_member_card_search);
        search.setText("Kopi Corner Card");
        // Picks the first suggestion directly; the wait lets the cover flow finish scrolling to
        // the matching card.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        run(1000);
        assertEquals(1, coverFlow.getScrollPosition());
        assertEquals(View.VISIBLE, cards.findViewById(R.id.fragment_member_card_clear_search).getVisibility());
        // a member with a card number gets no add-card action
        assertNull(((Toolbar) base.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_action_add_card));
    }

    /** Job 22, linking: a member without a card sees none, links one with its password and sees it with its points. */
    @Test
    public void memberWithoutCardLinksOne() {
        Activity_Base base = signInByIc("880505145678", "secret5");
        Fragment dashboard = dashboard(base, "0 Points");
        assertTrue(texts(dashboard.getView()).contains("No card found."));
        // Visits the vouchers page, then returns to the first page before checking that the
        // add-card menu item exists.
        page(dashboard, 2);
        assertTrue(texts(dashboard.getView()).contains("No vouchers available."));
        page(dashboard, 0);
        run(500);
        assertNotNull(((Toolbar) base.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_action_add_card));

        link(base, "6000200020002", "wrong1");
        // A wrong password must bring up the error dialog with this message.
        assertEquals("Invalid card number or password.", error(base));
        link(base, "6000200020002", "card22");
        waitFor("the linked card", () -> texts(screen(base).getView()).contains("100 Points")
                && texts(screen(base).getView().findViewById(R.id.coverflow)).contains("6000200020002"));
        assertEquals("5", request("index_cex.php").body.get("user_id").getAsString());
        assertEquals("cex_link_card", request("index_cex.php").body.get("tag").getAsString());
        // The balance after linking is fetched from getbalance.php, not getbalance_cex.php as
        // after login.
        assertEquals("5", request("getbalance.php").params.get("user_id"));
        // the last tab and back again build the card page's view anew
        ViewPager pages = (ViewPager) dashboard.getView().findViewById(R.id.fragment_dashboard_pager);
        // Jumps to the last page and back without animation, so the card page's view is rebuilt
        // and must still show the linked card.
        pages.setCurrentItem(3, false);
        run(500);
        pages.setCurrentItem(0, false);
        run(500);
        assertTrue(texts(screen(base).getView().findViewById(R.id.coverflow)).contains("6000200020002"));

        // With the backend stopped, the next link attempt must report no connection.
        backend.stop();
        link(base, "6000200020003", "card23");
        assertEquals("No Connection", error(base));
        // the dashboard opened again without a connection keeps the saved balance
        dismissError(base);
        // Selecting -1 opens the dashboard again; the refresh fails, a toast reports it and the
        // saved 100 points stay.
        Fragment_NavigationDrawer.selectItem(-1);
        waitFor("the failed refresh", () -> "Something wrong while retrieving profile.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(texts(screen(base).getView()).contains("100 Points"));
    }

    /** A card link still running when the screen is recreated: the rebuilt dashboard shows the linked card. */
    @Test
    public void linkOutlivesRecreation() {
        // Signs in through a controller rather than signIn, because recreate needs the
        // ActivityController.
        ActivityController<Activity_Base> base = LoginJobTest.firstRun(app);
        View login = screen(base.get()).getView();
        login.findViewById(R.id.rdIc).performClick();
        type(login, R.id.fragment_login_ic, "880505145678");
        type(login, R.id.fragment_login_pass, "secret5");
        login.findViewById(R.id.fragment_login_submit).performClick();
        dashboard(base.get(), "0 Points");
        shadowOf(base.get()).clickMenuItem(R.id.menu_action_add_card);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.custom_linkfb_Cardno)).setText("6000200020002");
        ((EditText) dialog.findViewById(R.id.custom_linkfb_Cardpin)).setText("card22");
        // The click and the recreate both run while this thread holds the backend object's
        // monitor, so any backend work that locks the same object waits until the activity has
        // been rebuilt.
        synchronized (backend) {
            dialog.findViewById(R.id.custom_linkfb_Proceed).performClick();
            base.recreate();
        }
        waitFor("the linked card", () -> texts(screen(base.get()).getView().findViewById(R.id.coverflow)).contains("6000200020002"));
    }

    /** Job 23: the Points page shows the balance and the member's transactions. */
    @Test
    public void pointsPageShowsTransactions() {
        Fragment dashboard = dashboard(signIn(), "1200 Points");
        page(dashboard, 1);
        String shown = texts(dashboard.getView());
        assertTrue(shown, shown.contains("Description : Glow Spa Bangsar") && shown.contains("Amount : 180.00"));
        // 1200 must appear as a text of its own, followed by a line break in the collected texts.
        assertTrue(shown, shown.contains("1200\n"));
    }

    /** Job 24: the Redemptions page lists the redeemed products with their shipment status. */
    @Test
    public void redemptionsPageListsProducts() {
        Fragment dashboard = dashboard(signIn(), "1200 Points");
        page(dashboard, 3);
        String shown = texts(dashboard.getView());
        assertTrue(shown, shown.contains("Tote bag") && shown.contains("Delivered") && shown.contains(": 11-04-2025"));
    }

    /** Jobs 27 and 28: a voucher used with the staff's confirmation code; a wrong code and no connection show errors. */
    @Test
    public void voucherUsedWithConfirmationCode() throws Exception {
        final Activity_Base base = signIn();
        Fragment dashboard = dashboard(base, "1200 Points");
        page(dashboard, 2);
        assertTrue(texts(dashboard.getView()).contains("RM 10 food voucher"));
        // Member 1 has two vouchers; index 0 takes a confirmation code and index 1 shows a QR.
        assertEquals(2, ((AdapterView<?>) dashboard.getView().findViewById(R.id.menu_voucher_listview)).getCount());

        Fragment detail = openVoucher(base, dashboard, 0);
        assertTrue(texts(detail.getView()).contains("Reference No.: VR0001"));
        assertTrue(texts(detail.getView()).contains("Valid until : 2027-12-31"));
        // a safari:// link in the voucher's text opens the browser at its http address
        Uri page = Uri.parse("http://kopicorner.example");
        // Registers an activity for http VIEW intents, so the link has somewhere to go.
        install("browser", Intent.ACTION_VIEW, "http", null);
        WebView web = (WebView) detail.getView().findViewById(R.id.fragment_promo_details_webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "safari://kopicorner.example");
        assertEquals(page, shadowOf(base).getNextStartedActivity().getData());

        useVoucher(detail, "1111");
        assertEquals("Invalid confirmation code.", error(base));
        // The right code marks VR0001 used in the backend's member data and closes the detail
        // screen.
        useVoucher(detail, "4321");
        waitFor("the voucher to be used and the list back", () -> "USED".equals(voucher("VR0001"))
                && base.getSupportFragmentManager().findFragmentByTag("Voucher Detail") == null);
        BackendServer.Request used = request("voucher_action.php");
        assertEquals("use_voucher", used.body.get("tag").getAsString());
        assertEquals("VR0001", used.body.get("refno").getAsString());

        openVoucher(base, dashboard, 0);
        // Reopening the used voucher must show its redemption date.
        waitFor("the used voucher", () -> texts(screen(base).getView()).contains("Redeemed on :"));
    }

    /** Job 28, QR: a voucher with a QR code shows it to be scanned, closing it refreshes the balance; no connection on use. */
    @Test
    public void voucherShowsQrToScan() {
        final Activity_Base base = signIn();
        Fragment dashboard = dashboard(base, "1200 Points");
        page(dashboard, 2);
        Fragment detail = openVoucher(base, dashboard, 1);
        // Counts balance requests before the QR opens, so exactly one more is expected after it
        // closes.
        int balances = count("getbalance_cex.php");
        detail.getView().findViewById(R.id.fragment_voucher_detail_redeem).performClick();
        // The second voucher's redeem button opens a QR dialog titled Scan ME instead of the code
        // prompt.
        android.app.AlertDialog qr = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Scan ME", shadowOf(qr).getTitle().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrcode_dialog_img)).getDrawable()).getBitmap());
        qr.findViewById(R.id.qrcode_dialog_close).performClick();
        waitFor("the list back", () -> base.getSupportFragmentManager().findFragmentByTag("Voucher Detail") == null);
        assertEquals(balances + 1, count("getbalance_cex.php"));

        backend.stop();
        // Opens the first voucher again and tries to use it after the backend stops, which must
        // show No Connection.
        useVoucher(openVoucher(base, dashboard, 0), "4321");
        assertEquals("No Connection", error(base));
    }

    // helpers

    private Activity_Base signInByIc(String ic, String password) {
        Activity_Base base = startApp(true);
        View view = waitForScreen(base, "User Login").getView();
        // Switches the login form to IC mode before filling it.
        view.findViewById(R.id.rdIc).performClick();
        ((EditText) view.findViewById(R.id.fragment_login_ic)).setText(ic);
        ((EditText) view.findViewById(R.id.fragment_login_pass)).setText(password);
        view.findViewById(R.id.fragment_login_submit).performClick();
        // Sign-in is done once the login table holds a user.
        waitFor("the member to be signed in", () -> new com.galvadex.cex.database.LoginDao(Activity_Base.getDatabase(app)).hasUser());
        return base;
    }

    private Fragment dashboard(final Activity_Base base, final String points) {
        final Fragment dashboard = waitForScreen(base, "My Profile");
        waitFor(points, () -> texts(dashboard.getView()).contains(points));
        // The extra half second lets the pager and menus settle after the points appear.
        run(500);
        return dashboard;
    }

    private static void page(Fragment dashboard, int index) {
        ((ViewPager) dashboard.getView().findViewById(R.id.fragment_dashboard_pager)).setCurrentItem(index);
        // Gives the pager time to build and show the selected page.
        run(500);
    }

    /** A tap on a card: the cover flow hands the card's view to its click listener (its hit test needs drawn transforms). */
    private static void tap(ViewGroup coverFlow, int index) {
        // Matches on the card_pos_id text, not the child index, because the cover flow's child
        // order need not follow adapter positions.
        for (int i = 0; i < coverFlow.getChildCount(); i++) {
            View card = coverFlow.getChildAt(i);
            if (!text(card.findViewById(R.id.card_pos_id)).equals(String.valueOf(index))) continue;
            try {
                // The listener sits in a private field of the cover flow's superclass and is
                // called directly with the matched child. A rename of that field ends up in the
                // AssertionError below.
                java.lang.reflect.Field listener = coverFlow.getClass().getSuperclass().getDeclaredField("mOnItemClickListener");
                listener.setAccessible(true);
                ((AdapterView.OnItemClickListener) listener.get(coverFlow)).onItemClick(null, card, i, i);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return;
        }
        // Fails when no visible child carries the requested index.
        throw new AssertionError("no card " + index);
    }

    private void link(Activity_Base base, String number, String password) {
        // An old error dialog would satisfy the wait below at once, so it is dismissed first.
        dismissError(base);
        shadowOf(base).clickMenuItem(R.id.menu_action_add_card);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.custom_linkfb_Cardno)).setText(number);
        ((EditText) dialog.findViewById(R.id.custom_linkfb_Cardpin)).setText(password);
        dialog.findViewById(R.id.custom_linkfb_Proceed).performClick();
        // Success closes the dialog; failure adds a fragment tagged error. Either ends the wait.
        waitFor("the link reply", () -> !dialog.isShowing() || base.getSupportFragmentManager().findFragmentByTag("error") != null);
    }

    private Fragment openVoucher(Activity_Base base, Fragment dashboard, int index) {
        AdapterView<?> list = (AdapterView<?>) dashboard.getView().findViewById(R.id.menu_voucher_listview);
        // Clicks by position with no view; the list's listener must cope with a null view.
        list.performItemClick(null, index, index);
        return waitForScreen(base, "Voucher Detail");
    }

    private static void useVoucher(Fragment detail, String code) {
        // Clears any earlier error so that the wait at the end sees only this attempt's outcome.
        dismissError(detail.getActivity());
        detail.getView().findViewById(R.id.fragment_voucher_detail_redeem).performClick();
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm dialog's custom view is the code field itself.
        EditText field = (EditText) shadowOf(confirm).getView();
        field.setText(code);
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        android.support.v4.app.FragmentActivity base = detail.getActivity();
        // Ends on a new error dialog or on the detail fragment being removed after success.
        waitFor("the voucher reply", () -> base.getSupportFragmentManager().findFragmentByTag("error") != null || !detail.isAdded());
    }

    private static void dismissError(android.support.v4.app.FragmentActivity base) {
        Fragment error = base.getSupportFragmentManager().findFragmentByTag("error");
        // Dismissing while allowing state loss still works after the activity has saved its state;
        // the pause lets the removal finish.
        if (error != null) ((DialogFragment) error).dismissAllowingStateLoss();
        run(300);
    }

    private static String error(Activity_Base base) {
        waitFor("an error", () -> base.getSupportFragmentManager().findFragmentByTag("error") != null);
        // The dialog's text comes from its message argument.
        return base.getSupportFragmentManager().findFragmentByTag("error").getArguments().getString("message");
    }

    private String voucher(String refNo) {
        // Reads member 1's vouchers from the backend's data and returns the status of the one with
        // this reference, or null if there is none.
        for (JsonElement each : backend.member("1").getAsJsonArray("vouchers")) {
            if (each.getAsJsonObject().get("refNo").getAsString().equals(refNo)) return each.getAsJsonObject().get("statusCode").getAsString();
        }
        return null;
    }

    private BackendServer.Request request(String name) {
        BackendServer.Request last = null;
        // Keeps the last match, so a test sees the most recent request to that endpoint;
        // assertNotNull fails with the name if none was made.
        for (BackendServer.Request r : backend.requests()) if (r.path.endsWith("/" + name)) last = r;
        assertNotNull(name, last);
        return last;
    }

    private int count(String name) {
        int n = 0;
        // Zero when the endpoint was never called.
        for (BackendServer.Request r : backend.requests()) if (r.path.endsWith("/" + name)) n++;
        return n;
    }

    private static String text(View view) {
        // The view must be a TextView, or the cast fails.
        return ((TextView) view).getText().toString();
    }
}
