/*
 * Exercises the promotion lists under Robolectric. It covers event vouchers with paging, pull to
 * refresh, a location filter, search and the map; category deals and points vouchers paged in tabs
 * and read back offline from the local store; the share sheet; and a promotion link opened from
 * the splash across a rotation. Tests shape what the test backend serves through data() and
 * serve(), then drive the screens through the JobTestCase helpers. They check the query parameters
 * of the last genrss_ts.php request, the visible texts and the local promo and log tables. Two
 * helpers use reflection: one reads a page's private loadTask to wait out loads the app would
 * skip, and one reads SwipeRefreshLayout's listener to refresh without a gesture.
 */
package com.galvadex.cityexplorer;

import static com.galvadex.cityexplorer.EventsJobTest.pickSheetRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.galvadex.backend.BackendServer;
import com.galvadex.cex.database.LogDao;
import com.galvadex.cex.database.PromoDao;
import com.galvadex.cex.model.ItemInfo;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PromotionsJobTest extends JobTestCase {

    /** The backend replacement's data, to be changed and served by serve. */
    /** Serves the data with this many more vouchers for the Gurney Fashion Week (E202). */
    private void serveFashionVouchers(int count) throws Exception {
        JsonObject data = data();
        // Copies are cloned from the sixth served item, so each keeps that item's shape and only
        // the fields set below differ.
        JsonObject template = data.getAsJsonArray("items").get(5).getAsJsonObject();
        for (int i = 1; i <= count; i++) {
            JsonObject voucher = template.deepCopy();
            // Ids and publish days both count up from 11; for a count of 17 the last copy is V427,
            // published on day 27.
            voucher.addProperty("id", "V4" + (10 + i));
            voucher.addProperty("event", "E202");
            voucher.addProperty("title", "Fashion voucher " + i);
            voucher.addProperty("subtitle", "For the runway sales");
            voucher.addProperty("pub", "2025-06-" + (10 + i) + " 09:00");
            // Each copy is tied to outlet O203 in place of the template's first outlet.
            voucher.getAsJsonArray("outlets").set(0, new com.google.gson.JsonPrimitive("O203"));
            data.getAsJsonArray("items").add(voucher);
        }
        serve(data);
    }

    /** From the events list, the fashion week's detail, then its Event Vouchers list. */
    private Fragment openFashionVouchers(final Activity_Base base) {
        waitForScreen(base, "Home");
        // Drawer row 4 opens the events list.
        openDrawerRow(base, 4);
        final Fragment events = waitForScreen(base, "What's Happening");
        waitFor("events", () -> texts(events.getView()).contains("Gurney Fashion Week"));
        ListView rows = list(events);
        // The fashion week is taken to be the second row, position 1.
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        waitForScreen(base, "Event Details").getView().findViewById(R.id.event_detail_voucher).performClick();
        // The voucher list replaces the detail asynchronously; more than one row means the served
        // vouchers have arrived.
        waitFor("the vouchers", () -> screen(base) instanceof PromotionFragment && list(screen(base)).getCount() > 1);
        return screen(base);
    }

    /** A load started while the page's previous one runs is skipped by the app: wait for it to end. */
    private static void waitForLoad(final Fragment page) {
        // loadTask is private to the page, so it is read by reflection on every poll; null means
        // no load was started, and FINISHED means the last one ended.
        waitFor("the page's load to end", () -> {
            Field task = page.getClass().getDeclaredField("loadTask");
            task.setAccessible(true);
            android.os.AsyncTask<?, ?, ?> running = (android.os.AsyncTask<?, ?, ?>) task.get(page);
            return running == null || running.getStatus() == android.os.AsyncTask.Status.FINISHED;
        });
    }

    /** Opens a drawer row whose screen pages its lists, and gives the first page. */
    private static Fragment firstPage(Activity_Base base, int row, String tag) {
        openDrawerRow(base, row);
        // The screen holds its pages as child fragments, and the first one is the page shown
        // first.
        return waitForScreen(base, tag).getChildFragmentManager().getFragments().get(0);
    }

    private static ListView list(Fragment screen) {
        return (ListView) screen.getView().findViewById(R.id.menu_promotion_listview);
    }

    /** Job 29: the vouchers list, its next page on scrolling to the end, and a voucher's detail. */
    @Test
    public void promotionsListLoadsMoreAndOpensDetail() throws Exception {
        serveFashionVouchers(17);
        final Activity_Base base = startApp(false);
        final Fragment vouchers = openFashionVouchers(base);
        assertEquals("Event Voucher", base.getSupportActionBar().getTitle());
        // The first page shows 15 rows and the second page brings the total to 17, so pages hold
        // 15 rows.
        assertEquals(15, list(vouchers).getCount());
        assertEquals("E202", lastRequest("genrss_ts.php").params.get("vch_event_id"));
        // the stored group key starts with the year and month of the voucher's date (June 2025)
        assertEquals("202506", new PromoDao(Activity_Base.getDatabase(app)).getByFeedId("rw_EVV").get(0).getGroup().substring(0, 6));

        // Selecting the last loaded row counts as reaching the end, which requests the next page
        // from offset 15.
        list(vouchers).setSelection(14);
        waitFor("the next page", () -> list(vouchers).getCount() == 17);
        assertEquals("15", lastRequest("genrss_ts.php").params.get("limit_start"));

        // Position 16 is the last row after both pages; the view passed is null, so the click
        // handler must work from the position alone.
        list(vouchers).performItemClick(null, 16, 0);
        final Fragment detail = waitForScreen(base, "Mobile Info");
        assertEquals("Fashion voucher 17", base.getSupportActionBar().getTitle());
        assertTrue(texts(detail.getView()).contains("Fashion voucher 17\nFor the runway sales"));
    }

    /** Job 29: pull to refresh, the location sheet, a search, and a voucher's map. */
    @Test
    public void promotionsRefreshLocationSearchAndMap() throws Exception {
        serveFashionVouchers(3);
        final Activity_Base base = startApp(false);
        final Fragment vouchers = openFashionVouchers(base);
        // Counting requests first lets the wait below see that the refresh sent a new one.
        int sent = backend.requests().size();
        // The refresh listener sits in a private field, so reflection calls it directly, as a
        // finished pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(vouchers.getView().findViewById(R.id.menu_promotion_ptr))).onRefresh();
        waitFor("the reload", () -> backend.requests().size() > sent);
        // A refresh starts again from offset 0.
        assertEquals("0", lastRequest("genrss_ts.php").params.get("limit_start"));
        // A load started while this one runs would be skipped, so the location change below waits
        // for it to end.
        waitForLoad(vouchers);

        vouchers.getView().findViewById(R.id.fragment_promotion_loc).performClick();
        // Row 4 of the location sheet is the entry sent as loc_cat MY_PNG.
        pickSheetRow(4);
        waitFor("the Penang vouchers", () -> "MY_PNG".equals(lastRequest("genrss_ts.php").params.get("loc_cat")));
        // The list shows the chosen location above its first voucher.
        waitFor("the list", () -> texts(vouchers.getView()).contains("Pulau Pinang\nFashion voucher 1"));

        search(base, "voucher 2");
        final Fragment found = screen(base);
        waitFor("the search", () -> texts(found.getView()).contains("Fashion voucher 2"));
        // The search sends the query together with this list's feed id in the same request.
        assertEquals("voucher 2 rw_EVV", lastRequest("genrss_ts.php").params.get("q") + " " + lastRequest("genrss_ts.php").params.get("feed_id"));
        assertEquals("Search voucher 2", base.getSupportActionBar().getTitle());

        // The location icon of the first result opens the map, titled with that voucher.
        list(found).getChildAt(0).findViewById(R.id.list_promo_imgLoc).performClick();
        Fragment map = waitForScreen(base, "Google Map");
        assertEquals("Fashion voucher 2", map.getArguments().getString("title"));

        // back on the first list, a voucher opens over it: that list is hidden, not the search left
        base.onBackPressed();
        run(500);
        // The two back presses leave the map and then the search, returning to the first voucher
        // list.
        base.onBackPressed();
        run(500);
        list(vouchers).performItemClick(null, 0, 0);
        waitForScreen(base, "Mobile Info");
        assertTrue(vouchers.isHidden());
    }

    /** Job 30: drawer row 1 pages the rw_PVC deals by category; a search narrows the open page; a deal opens. */
    @Test
    public void categoryDeals() {
        final Activity_Base base = startApp(false);
        waitForScreen(base, "Home");
        openDrawerRow(base, 1);
        final Fragment categories = waitForScreen(base, "Categories");
        // The first child page is the food tab.
        final Fragment food = categories.getChildFragmentManager().getFragments().get(0);
        waitFor("the food deals", () -> texts(food.getView()).contains("Kopi for two"));
        assertTrue(texts(categories.getView()).contains("Food & Drinks\nShopping\nBeauty"));

        search(base, "spa");
        // The search applies only to the open page: it goes out with the food category id FNB.
        waitFor("the search", () -> "spa".equals(lastRequest("genrss_ts.php").params.get("q")));
        assertEquals("FNB", lastRequest("genrss_ts.php").params.get("vch_cat_id"));
        // No food deal matches, so the open page empties.
        waitFor("no food spa", () -> list(food).getCount() == 0);

        // the user swipes on to the beauty tab, which takes up the search when shown
        ViewPager pager = (ViewPager) categories.getView().findViewById(R.id.pager);
        // Moving to tab 1 makes the pager build tab 2, the beauty page. Its own first load must
        // end before tab 2 is shown, or the search load it starts on showing would be skipped.
        pager.setCurrentItem(1);
        final Fragment beauty = ((TabPagerAdapter) pager.getAdapter()).getItem(2);
        waitFor("the beauty page", () -> beauty.getView() != null);
        waitForLoad(beauty);
        pager.setCurrentItem(2);
        // Any beauty-category request carrying the query counts, since other requests may follow
        // it.
        waitFor("the beauty tab to search for spa", () -> {
            for (BackendServer.Request request : backend.requests()) {
                if ("BTY".equals(request.params.get("vch_cat_id")) && "spa".equals(request.params.get("q"))) return true;
            }
            return false;
        });
        waitForLoad(beauty);
        assertTrue(texts(beauty.getView()).contains("Spa day at 30% off"));

        list(beauty).performItemClick(null, 0, 0);
        // A deal from this list opens the instant redemption screen, whose bar title is Detail.
        Fragment detail = waitForScreen(base, "Instant Redemption");
        assertEquals("Detail", base.getSupportActionBar().getTitle());
        assertTrue(texts(detail.getView()).contains("Spa day at 30% off\nFull body massage"));

        // offline, the pages list the deals last stored under their shared rw_PVC feed: the spa search's
        backend.stop();
        // The screen is opened anew with the server stopped, so the first page's rows can only
        // come from the local store.
        final Fragment again = firstPage(base, 1, "Categories");
        waitFor("the stored deals", () -> again.getView() != null && texts(list(again)).contains("Spa day at 30% off"));
    }

    /** Job 30 with Malaysia listed after another country: the deal pages read their location in Malaysia's list. */
    @Test
    public void categoryDealsWithMalaysiaListedSecond() throws Exception {
        serveMalaysiaSecond();
        final Activity_Base base = startApp(false);
        waitForScreen(base, "Home");
        final Fragment food = firstPage(base, 1, "Categories");
        waitFor("the food deals", () -> texts(food.getView()).contains("Kopi for two"));
        // With no location picked yet, the page shows All Locations.
        assertTrue(texts(food.getView()).contains("All Locations"));

        food.getView().findViewById(R.id.fragment_promotion_loc).performClick();
        // Row 4 still picks Penang although Malaysia is second, so the sheet's rows come from
        // Malaysia's list and not from the first country's.
        pickSheetRow(4);
        waitFor("the Penang deals", () -> "MY_PNG".equals(lastRequest("genrss_ts.php").params.get("loc_cat")));
        assertTrue(texts(food.getView()).contains("Pulau Pinang"));
    }

    /** Job 30: drawer row 3 pages the points vouchers with their points; one opens under its own title. */
    @Test
    public void pointsVouchers() {
        final Activity_Base base = startApp(false);
        waitForScreen(base, "Home");
        final Fragment vouchers = firstPage(base, 3, "Redeem Points");
        // Each row shows title, subtitle and points cost.
        waitFor("the vouchers", () -> texts(vouchers.getView()).contains("RM 15 spa voucher\nRedeem with points\n200pts"));
        // The page receives its feed id as an argument.
        assertEquals("rw_INV", vouchers.getArguments().getString("arg_feed_id"));

        list(vouchers).performItemClick(null, 0, 0);
        waitForScreen(base, "Mobile Info");
        assertEquals("RM 15 spa voucher", base.getSupportActionBar().getTitle());
        // the page tapped is hidden, not the page made last
        assertTrue(vouchers.isHidden());

        backend.stop();
        // Reopening with the server stopped must still list the vouchers stored by the earlier
        // load.
        final Fragment again = firstPage(base, 3, "Redeem Points");
        waitFor("the stored vouchers", () -> again.getView() != null && texts(list(again)).contains("RM 15 spa voucher\nRedeem with points\n200pts"));
    }

    /** Job 31: a promotion's share sheet lists the share apps, sends the link to the one picked and logs rss_share. */
    @Test
    public void shareSheet() throws Exception {
        // Installs a package that accepts text/plain sends, so row 0 of the share sheet is that
        // app.
        install("chat", Intent.ACTION_SEND, null, "text/plain");
        final Activity_Base base = signIn();
        final Fragment vouchers = firstPage(base, 3, "Redeem Points");
        waitFor("the vouchers", () -> list(vouchers).getCount() > 0);
        list(vouchers).performItemClick(null, 0, 0);
        waitForScreen(base, "Mobile Info");

        shadowOf(base).clickMenuItem(R.id.menu_action_share);
        pickSheetRow(0);
        Intent sent = shadowOf(base).getNextStartedActivity();
        assertEquals("com.example.chat", sent.getComponent().getPackageName());
        assertEquals("http://api.example/p/R501", sent.getStringExtra(Intent.EXTRA_TEXT));
        LogDao logs = new LogDao(Activity_Base.getDatabase(app));
        // Tags every log row with one batch so getByServerBatch returns them all; the loop keeps
        // the last row returned, the share just logged.
        logs.setAllServerBatch("sent");
        ItemInfo last = null;
        for (ItemInfo log : logs.getByServerBatch("sent")) last = log;
        // The share log holds the event name as title, the item id as link and 1 as page.
        assertEquals("rss_share R501 1", last.getTitle() + " " + last.getLink() + " " + last.getPage());
    }

    /** A promotion's link opens its detail, which loads it; a rotation while it loads leaves the detail reloaded and no loading dialog over it. */
    @Test
    public void promotionLinkRotatedWhileLoading() {
        // Marking the first run as done makes the splash pass the link straight on to
        // Activity_Base.
        app.getSharedPreferences("com.galvadex.cex", Context.MODE_PRIVATE).edit().putBoolean("Appfirstrun", false).commit();
        final Activity_Splash splash = Robolectric.buildActivity(Activity_Splash.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://api.example/p/P101"))).setup().get();
        final Intent[] next = new Intent[1];
        // The started intent is kept in the array once read, since getNextStartedActivity consumes
        // it.
        waitFor("the splash to open Activity_Base", () -> next[0] != null || (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // the detail's load waits behind this task until the activity is recreated
        final CountDownLatch hold = new CountDownLatch(1);
        // This task occupies AsyncTask's serial executor until the latch opens, so the detail's
        // load stays queued behind it.
        AsyncTask.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        ActivityController<Activity_Base> controller = Robolectric.buildActivity(Activity_Base.class, next[0]).setup();
        waitForScreen(controller.get(), "Detail");
        // The activity is recreated while the load is still queued; only then is the latch
        // released.
        controller.recreate();
        hold.countDown();
        final Fragment detail = waitForScreen(controller.get(), "Detail");
        waitFor("the promotion", () -> texts(detail.getView()).contains("Kopi for two"));
        // The test fails only if a loading dialog is still showing over the reloaded detail; a
        // missing fragment or a hidden dialog passes.
        android.support.v4.app.DialogFragment loading = (android.support.v4.app.DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("loading");
        assertFalse("a loading dialog left showing", loading != null && loading.getDialog() != null && loading.getDialog().isShowing());
    }
}
