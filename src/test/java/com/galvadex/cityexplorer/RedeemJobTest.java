/*
 * Exercises favourite products, product detail and redeeming with points against the test backend.
 * Each test chains helpers in screen order: signIn gives the base activity, favourites opens the
 * list from the dashboard menu, product clicks the row whose text contains a title, checkout
 * presses the detail's redeem button, and submit confirms the checkout dialog. favour posts a
 * favourite straight to users_action.php, so it has to run before the list is fetched for the
 * product to appear; the first test instead reopens the list. request finds the last backend call
 * to a named script. memberPoints reloads the backend with a different balance before sign-in.
 */
package com.galvadex.cityexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.galvadex.backend.BackendServer;
import com.galvadex.cex.utils.HttpUtils;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 34, 25, 26 and 28: favourite products, a product's detail, redeeming it with points, and a used voucher's balance. */
public class RedeemJobTest extends JobTestCase {

    /** Job 34: the favourite products list is empty until the member favours some, then lists them. */
    @Test
    public void favouriteProductsListTheMembersFavourites() throws Exception {
        Activity_Base base = signIn();
        Fragment list = favourites(base);
        // With nothing favoured yet, the list shows its empty-state view and the feed request asks
        // only for favourites of user 1 in feed rw_PDR.
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.events_no_item).getVisibility());
        BackendServer.Request feed = request("genrss_ts.php");
        assertEquals("true", feed.params.get("fav_only"));
        assertEquals("1", feed.params.get("user_id"));
        assertEquals("rw_PDR", feed.params.get("feed_id"));

        // Favouring after the list has loaded does not change it; going back and reopening the
        // list is what makes a new feed request that returns the mug.
        favour("R502");
        base.onBackPressed();
        run(500);
        list = favourites(base);
        String shown = texts(list.getView());
        assertTrue(shown, shown.contains("Travel mug\n500pts"));
        assertEquals(View.GONE, list.getView().findViewById(R.id.events_no_item).getVisibility());
    }

    /** Job 25: the detail shows the product, its gallery, share link and web links, and takes it off the favourites. */
    @Test
    public void productDetailShowsAndSharesTheProduct() throws Exception {
        favour("R502");
        Activity_Base base = signIn();
        Fragment detail = product(base, favourites(base), "Travel mug");
        View view = detail.getView();
        assertEquals("Travel mug", ((TextView) view.findViewById(R.id.fragment_promo_details_title)).getText().toString());
        assertEquals("500pts", ((TextView) view.findViewById(R.id.fragment_promo_details_desc)).getText().toString());
        WebView web = (WebView) view.findViewById(R.id.fragment_promo_details_webview);
        // The product's description HTML is handed to the web view through loadDataWithBaseURL, so
        // the check reads that data rather than a loaded URL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>Delivered to your address.</p>"));

        ((SliderLayout) view.findViewById(R.id.slider)).getCurrentSlider().getView().performClick();
        Intent gallery = shadowOf(base).getNextStartedActivity();
        assertEquals(Activity_Gallery.class.getName(), gallery.getComponent().getClassName());
        assertEquals(backend.url() + "/img/R502_2.png", gallery.getStringArrayExtra("image_url")[1]);

        shadowOf(base).clickMenuItem(R.id.menu_action_share);
        // Sharing starts a chooser, so the actual share intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(base).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://api.example/p/R502", share.getStringExtra(Intent.EXTRA_TEXT));

        // a safari:// link in the description opens the browser at its http address
        Uri page = Uri.parse("http://kopicorner.example/mug");
        // A handler for ACTION_VIEW on the http scheme is set up first, so the browser intent has
        // an activity to go to.
        install("browser", Intent.ACTION_VIEW, "http", null);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "safari://kopicorner.example/mug");
        Intent opened = shadowOf(base).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(page, opened.getData());

        // an http link opens the app's own web view at it
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://kopicorner.example/menu");
        // The started intent is replayed into a real Activity_WebView to check that it loads the
        // tapped address.
        Activity_WebView pageView = Robolectric.buildActivity(Activity_WebView.class, shadowOf(base).getNextStartedActivity()).setup().get();
        assertEquals("http://kopicorner.example/menu", shadowOf((WebView) pageView.findViewById(R.id.activity_webview)).getLastLoadedUrl());

        shadowOf(base).clickMenuItem(R.id.menu_action_fav);
        // The earlier favour call already counts as one action, so more than one means the
        // un-favour has arrived; the newest action carries cnt 0, where favour sends cnt 1.
        waitFor("the favourite to be removed", () -> backend.actions().size() > 1);
        JsonObject removed = backend.actions().get(backend.actions().size() - 1);
        assertEquals("R502", removed.get("item_id").getAsString());
        assertEquals("0", removed.get("cnt").getAsString());
    }

    /** Job 26: two units redeemed to the member's address; the points go and the Redemptions page lists it. */
    @Test
    public void redeemCheckoutSpendsPoints() throws Exception {
        favour("R502");
        Activity_Base base = signIn();
        View checkout = checkout(base, product(base, favourites(base), "Travel mug"));
        // The member starts with 1200 points and one mug costs 500.
        assertTrue(texts(checkout).contains("Available : 1200\nDeduct : 500"));
        checkout.findViewById(R.id.redeem_checkout_qty_plus).performClick();
        // First tap: quantity 2 costs 1000, which is within 1200. Second tap: quantity 3 would
        // cost 1500, so it is refused with a toast and the quantity stays 2.
        checkout.findViewById(R.id.redeem_checkout_qty_plus).performClick();
        assertEquals("Insufficient points.", ShadowToast.getTextOfLatestToast());
        assertEquals("2", ((TextView) checkout.findViewById(R.id.redeem_checkout_qty)).getText().toString());
        assertEquals("Deduct : 1000", ((TextView) checkout.findViewById(R.id.redeem_checkout_deduct)).getText().toString());
        assertEquals("12 Jalan Ampang", ((EditText) checkout.findViewById(R.id.redeem_checkout_edtAddr)).getText().toString());

        submit(checkout);
        // After the redemption the dashboard should show 1200 minus 1000, which is 200 points; the
        // backend's stored member is checked for the same value below.
        waitFor("the redemption", () -> screen(base) instanceof DashboardFragment && texts(screen(base).getView()).contains("200 Points"));
        JsonObject sent = request("index_cex.php").body;
        assertEquals("member_redeem", sent.get("tag").getAsString());
        assertEquals("R502", sent.get("product_code").getAsString());
        assertEquals("2", sent.get("quantity").getAsString());
        assertEquals("Kuala Lumpur", sent.get("state").getAsString());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Your redemption of 2 x Travel mug"));
        assertEquals(200, backend.member("1").get("points").getAsInt());
        run(1000);
        ListView redemptions = (ListView) screen(base).getView().findViewById(R.id.list_product_hstr);
        // The newest redemption is taken from the adapter's last position, which is built through
        // getView even if that row is not laid out.
        String last = texts(redemptions.getAdapter().getView(redemptions.getCount() - 1, null, redemptions));
        assertTrue(last, last.contains("Travel mug\nOrder Received"));
    }

    /** Job 26's rules: too few points to open, empty fields, the server's refusal and no connection. */
    @Test
    public void redeemCheckoutRefusals() throws Exception {
        favour("R503");
        // Both products are favoured before sign-in, so a single feed fetch lists both.
        favour("R504");
        final Activity_Base base = signIn();
        Fragment list = favourites(base);
        checkout(base, product(base, list, "Bluetooth speaker"));
        // For the speaker, pressing redeem opens an "Insufficient Points." alert instead of the
        // checkout, and its negative button goes back to the detail.
        AlertDialog insufficient = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Insufficient Points.", ((TextView) insufficient.findViewById(android.R.id.message)).getText().toString());
        insufficient.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run(500);
        waitForScreen(base, "Product Detail");
        base.onBackPressed();
        run(500);

        View checkout = checkout(base, product(base, list, "Tote bag"));
        // From a starting quantity of 1, three taps aim for 4, which is more than the 3 the server
        // says are left, so the server refuses it.
        for (int i = 0; i < 3; i++) checkout.findViewById(R.id.redeem_checkout_qty_plus).performClick();
        ((EditText) checkout.findViewById(R.id.redeem_checkout_edtCity)).setText("");
        checkout.findViewById(R.id.redeem_checkout_btnSubmit).performClick();
        assertEquals("All fields are mandatory.", ShadowToast.getTextOfLatestToast());
        ((EditText) checkout.findViewById(R.id.redeem_checkout_edtCity)).setText("Kuala Lumpur");
        submit(checkout);
        waitFor("the refusal", () -> "Sorry, only 3 left.".equals(ShadowToast.getTextOfLatestToast()));

        // With the backend stopped, the same submit fails to connect; the unchanged 1200 points
        // show that neither attempt spent anything.
        backend.stop();
        submit(checkout);
        waitFor("no connection", () -> "No Connection".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1200, backend.member("1").get("points").getAsInt());
    }

    /** Job 34: a favourite product is stored with a group key that starts with its date's year and month. */
    @Test
    public void favouriteProductsStoreTheirDatesGroupKey() throws Exception {
        favour("R502");
        favourites(signIn());
        // the Travel mug is dated 16 May 2025
        assertEquals("202505", new com.galvadex.cex.database.PromoDao(Activity_Base.getDatabase(app)).getFavoritesByFeedId("rw_PDR").get(0).getGroup().substring(0, 6));
    }

    /** Job 26 with the points exactly spent: two mugs take all of 1000 points. */
    @Test
    public void redeemCheckoutSpendsAllThePoints() throws Exception {
        // With exactly 1000 points, two mugs at 500 each still pass the check, so the points limit
        // allows spending the whole balance.
        memberPoints(1000);
        favour("R502");
        Activity_Base base = signIn();
        View checkout = checkout(base, product(base, favourites(base), "Travel mug"));
        checkout.findViewById(R.id.redeem_checkout_qty_plus).performClick();
        assertEquals("2", ((TextView) checkout.findViewById(R.id.redeem_checkout_qty)).getText().toString());
        assertEquals("Deduct : 1000", ((TextView) checkout.findViewById(R.id.redeem_checkout_deduct)).getText().toString());
    }

    /** Job 28: closing a voucher's QR fetches the balance again, and the reply stays out of the log. */
    @Test
    public void voucherBalanceReplyStaysOutOfTheLog() {
        final Activity_Base base = signIn();
        final Fragment dashboard = waitForScreen(base, "My Profile");
        waitFor("the balance", () -> texts(dashboard.getView()).contains("1200 Points"));
        ((ViewPager) dashboard.getView().findViewById(R.id.fragment_dashboard_pager)).setCurrentItem(2);
        run(500);
        ((AdapterView<?>) dashboard.getView().findViewById(R.id.menu_voucher_listview)).performItemClick(null, 1, 1);
        waitForScreen(base, "Voucher Detail").getView().findViewById(R.id.fragment_voucher_detail_redeem).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.qrcode_dialog_close).performClick();
        waitFor("the list back", () -> base.getSupportFragmentManager().findFragmentByTag("Voucher Detail") == null);
        // Every line logged under "Retrieve Balance" is checked, and none may contain the reply's
        // availablePoints field.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Retrieve Balance")) assertFalse(item.msg.contains("availablePoints"));
    }

    // helpers

    /** The backend started again from data.json with the member's points at this value. */
    private void memberPoints(int points) throws Exception {
        JsonObject data = data();
        // Only the second entry of the members array is changed; serve then restarts the backend
        // with the edited data.
        data.getAsJsonArray("members").get(1).getAsJsonObject().addProperty("points", points);
        serve(data);
    }

    /** The member favours a product elsewhere, as another device would. */
    private void favour(String itemId) throws Exception {
        // The row uses action rss_fav with cnt 1 to add; a cnt of 0 is what a removal sends, as
        // the detail test checks.
        JSONObject row = new JSONObject().put("user_id", 1).put("action_cd", "rss_fav").put("item_id", itemId).put("cnt", 1);
        HttpUtils.postJsonForString(backend.url() + "/users_action.php", new JSONObject().put("refno", "1").put("data", new JSONArray().put(row)));
    }

    private Fragment favourites(Activity_Base base) {
        final Fragment dashboard = waitForScreen(base, "My Profile");
        ViewGroup menu = (ViewGroup) dashboard.getView().findViewById(R.id.fragment_dashboard_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Every menu child is cast to TextView, so any other kind of child would throw
            // ClassCastException; the match is on exact text.
            if (((TextView) menu.getChildAt(i)).getText().toString().equals("Favourite Products")) menu.getChildAt(i).performClick();
        }
        final Fragment list = waitForScreen(base, "Favourite Products");
        // Waiting until the pull-to-refresh stops means the feed reply has been applied to the
        // list.
        waitFor("the favourites", () -> !((android.support.v4.widget.SwipeRefreshLayout) list.getView().findViewById(R.id.menu_promotion_ptr)).isRefreshing());
        run(500);
        return list;
    }

    private Fragment product(Activity_Base base, Fragment favourites, String title) {
        waitForScreen(base, "Favourite Products");
        ListView list = (ListView) favourites.getView().findViewById(R.id.menu_promotion_listview);
        // Only laid-out children are searched, so a row scrolled out of view is not found; the
        // match uses contains, so every row whose text includes the title is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(title)) list.performItemClick(list.getChildAt(i), i, i);
        }
        Fragment detail = waitForScreen(base, "Product Detail");
        run(500);
        return detail;
    }

    private static View checkout(Activity_Base base, Fragment detail) {
        detail.getView().findViewById(R.id.fragment_promotion_detail_redeem).performClick();
        Fragment checkout = waitForScreen(base, "Product Checkout");
        run(500);
        return checkout.getView();
    }

    private static void submit(View checkout) {
        // The submit button opens a confirm dialog, and only its positive button sends the
        // redemption.
        checkout.findViewById(R.id.redeem_checkout_btnSubmit).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(300);
    }

    private BackendServer.Request request(String name) {
        BackendServer.Request last = null;
        // Returns the last request whose path ends with "/" plus the name, or null if there is
        // none.
        for (BackendServer.Request r : backend.requests()) if (r.path.endsWith("/" + name)) last = r;
        return last;
    }
}
