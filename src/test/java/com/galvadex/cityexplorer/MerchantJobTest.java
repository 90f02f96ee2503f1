/*
 * Covers the merchant and outlet jobs: the card-merchant list from the drawer, location and type
 * sheets, search, the map, store info reached from a list or a link, the gallery and photo viewer,
 * favourites, and offline or refused-server paths. Tests reach Activity_Base through startApp,
 * signIn or openLink, which hands Activity_Splash a view intent for a merchant-guide path. choose
 * taps a row in whatever dialog is on top by matching its text, and laidOut gives a RecyclerView a
 * fixed size so its children exist before they are read or clicked. Requests are checked through
 * the genlocator.php and genrss_ts.php parameters BackendServer recorded.
 */
package com.galvadex.cityexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvadex.backend.BackendServer;
import com.galvadex.cex.model.Product;
import com.google.android.gms.maps.MapView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MerchantJobTest extends JobTestCase {

    /** Job 35: drawer row 2 lists the card merchants' outlets; the location sheet and a search narrow them. */
    @Test
    public void cardMerchantsFromTheDrawer() {
        final Activity_Base base = startApp(false);
        waitForScreen(base, "Home");
        openDrawerRow(base, 2);
        final Fragment list = waitForScreen(base, "Store Locators");
        // The outlets load in the background, so the first one is awaited before the others are
        // checked, one shown and one absent.
        waitFor("card outlets", () -> texts(list.getView()).contains("Glow Spa Bangsar"));
        assertTrue(texts(list.getView()).contains("Kopi Corner Petaling Jaya"));
        assertFalse(texts(list.getView()).contains("Style Avenue Gurney"));
        // The drawer's list asks only for card merchants, across the whole country code MY.
        BackendServer.Request sent = lastRequest("genlocator.php");
        assertEquals("true", sent.params.get("cex_merchant_only"));
        assertEquals("MY", sent.params.get("loc_cat"));

        list.getView().findViewById(R.id.fragment_menu_merchant_loc).performClick();
        choose("Kuala Lumpur");
        // Both the request's location code and the list's rows must change, since the request can
        // be recorded before the list is redrawn.
        waitFor("Kuala Lumpur outlets", () -> "MY_KUL".equals(lastRequest("genlocator.php").params.get("loc_cat"))
                && !texts(list.getView()).contains("Petaling Jaya"));

        // Submitting a search opens a separate Merchant Search screen whose request carries the
        // query as q.
        search(base, "glow");
        final Fragment found = waitForScreen(base, "Merchant Search");
        waitFor("search result", () -> "glow".equals(lastRequest("genlocator.php").params.get("q")) && texts(found.getView()).contains("Glow Spa Bangsar"));
        assertFalse(texts(found.getView()).contains("Kopi Corner"));

        // back on the list, an outlet tapped opens over the list, not over the search left behind
        base.onBackPressed();
        run(500);
        ListView rows = (ListView) waitForScreen(base, "Store Locators").getView().findViewById(R.id.merchant_listview);
        // The row view is built fresh from the adapter, because the list may not be laid out and
        // have no children.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        waitForScreen(base, "Store Info");
        // Store Info is added over the list, which is hidden, not removed.
        assertTrue(list.isHidden());
    }

    /** Job 35 with Singapore listed first: the menu and the list read the location in Malaysia's list, where the sheet lists it. */
    @Test
    public void merchantLocationsWithMalaysiaListedSecond() throws Exception {
        // The server restarts with the country order changed before the app starts, so the app
        // reads the reordered settings from the start.
        serveMalaysiaSecond();
        final Activity_Base base = startApp(false);
        waitForScreen(base, "Home");
        // Drawer row 5 opens the Merchants Menu, and its grid item 0 is the category used below.
        openDrawerRow(base, 5);
        ((GridView) waitForScreen(base, "Merchants Menu").getView().findViewById(R.id.fragment_menu_grid)).performItemClick(null, 0, 0);
        final Fragment list = waitForScreen(base, "Store Locators");
        waitFor("food outlets", () -> texts(list.getView()).contains("Kopi Corner Petaling Jaya"));
        // With no location chosen yet, the request asks for the whole of MY and the list shows All
        // Locations.
        assertEquals("MY", lastRequest("genlocator.php").params.get("loc_cat"));
        assertTrue(texts(list.getView()).contains("All Locations"));

        list.getView().findViewById(R.id.fragment_menu_merchant_loc).performClick();
        choose("Kuala Lumpur");
        waitFor("Kuala Lumpur outlets", () -> "MY_KUL".equals(lastRequest("genlocator.php").params.get("loc_cat")));
        assertTrue(texts(list.getView()).contains("Kuala Lumpur"));
    }

    /** Jobs 35 and 37: a Merchants Menu category, its merchant type sheet, the map, and a marker's outlet details with its phones. */
    @Test
    public void categoryTypeSheetMapAndOutletDetails() {
        final Activity_Base base = startApp(false);
        waitForScreen(base, "Home");
        openDrawerRow(base, 5);
        Fragment menu = waitForScreen(base, "Merchants Menu");
        ((GridView) menu.getView().findViewById(R.id.fragment_menu_grid)).performItemClick(null, 0, 0);
        final Fragment list = waitForScreen(base, "Store Locators");
        waitFor("food outlets", () -> texts(list.getView()).contains("Kopi Corner Petaling Jaya"));
        // The category from the menu goes out as FNB without the card-only filter, which the type
        // sheet's Card Merchants then switches on.
        assertEquals("FNB", lastRequest("genlocator.php").params.get("category"));
        assertEquals("false", lastRequest("genlocator.php").params.get("cex_merchant_only"));
        list.getView().findViewById(R.id.fragment_menu_merchant_type).performClick();
        choose("Card Merchants");
        waitFor("card merchants only", () -> "true".equals(lastRequest("genlocator.php").params.get("cex_merchant_only")));

        shadowOf(base).clickMenuItem(R.id.menu_action_map);
        Fragment map = waitForScreen(base, "Google Map");
        // The marker click happens inside the map callback, and the intent it starts is read right
        // after.
        find(map.getView(), MapView.class).getMapAsync(googleMap -> {
            assertEquals(2, googleMap.getMarkers().size());
            for (com.google.android.gms.maps.model.Marker marker : googleMap.getMarkers()) {
                if (marker.getTitle().equals("Kopi Corner Bukit Bintang")) googleMap.clickMarker(marker);
            }
        });
        Intent next = shadowOf(base).getNextStartedActivity();
        // The details activity is told which outlet to load by its id in using_id.
        assertEquals("O201", next.getStringExtra("using_id"));
        final Activity_MerchantDetails details = Robolectric.buildActivity(Activity_MerchantDetails.class, next).setup().get();
        // The title is set only once the outlet has loaded, so the test waits for it.
        waitFor("the outlet", () -> "Kopi Corner Bukit Bintang".equals(String.valueOf(details.getSupportActionBar().getTitle())));
        assertEquals("2", ((TextView) details.findViewById(R.id.store_info_gallery_cnt)).getText().toString());
        details.findViewById(R.id.merchant_detail_call).performClick();
        String phones = texts(ShadowAlertDialog.getLatestAlertDialog().getListView());
        // The call button's list shows each of the outlet's phones on its own line.
        assertEquals("03-2141 0001\n03-2141 0009\n", phones);
    }

    /** Jobs 35 and 36: a link to one outlet opens its store info: gallery count, deals, hours and links, map, share. */
    @Test
    public void outletLinkOpensStoreInfo() {
        // The link's path names outlet O201, which the store info loads by id.
        final Activity_Base base = openLink("/o/O201");
        final Fragment info = waitForScreen(base, "Store Info");
        assertEquals("O201", lastRequest("genlocator.php").params.get("id"));
        assertEquals("Kopi Corner Bukit Bintang", String.valueOf(base.getSupportActionBar().getTitle()));
        assertEquals("2", ((TextView) info.getView().findViewById(R.id.store_info_gallery_cnt)).getText().toString());
        waitFor("the outlet's deals", () -> texts(info.getView()).contains("Kopi for two"));
        assertEquals("O201", lastRequest("genrss_ts.php").params.get("seller_id"));
        // The card badge is shown for this outlet.
        assertEquals(View.VISIBLE, info.getView().findViewById(R.id.merchant_info_card_ind).getVisibility());

        info.getView().findViewById(R.id.merchant_details_more).performClick();
        // The More sheet lists its actions in a RecyclerView that has to be laid out before its
        // rows exist; row 0 is Business Hour.
        RecyclerView actions = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        assertEquals("Business Hour\nWebsite\nFacebook\n", texts(laidOut(actions)));
        actions.getChildAt(0).performClick();
        run(300);
        String hours = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The hours text is passed as the failure message so a mismatch shows what was shown.
        assertTrue(hours, hours.contains("Everyday") && hours.contains("7:00am - 10:00pm") && hours.contains("Friday"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_biz_hr_btnClose).performClick();

        info.getView().findViewById(R.id.merchant_details_call).performClick();
        assertEquals("03-2141 0001\n03-2141 0009\n", texts(ShadowAlertDialog.getLatestAlertDialog().getListView()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        shadowOf(base).clickMenuItem(R.id.menu_action_share);
        Intent chooser = shadowOf(base).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share chooser wraps an intent whose text is the outlet's link on the merchant-guide
        // host.
        assertEquals("http://ctx.merchantguide.example/o/O201", shared.getStringExtra(Intent.EXTRA_TEXT));

        // The location button opens the map with one marker whose snippet is the outlet's address.
        info.getView().findViewById(R.id.merchant_details_loc).performClick();
        Fragment map = waitForScreen(base, "Google Map");
        find(map.getView(), MapView.class).getMapAsync(googleMap ->
                assertEquals("12 Jalan Bukit Bintang, 55100 Kuala Lumpur, Kuala Lumpur", googleMap.getMarkers().get(0).getSnippet()));
    }

    /** Job 38: the store's gallery grid opens the photo viewer at the tapped image, which closes after the gallery timeout. */
    @Test
    public void galleryGridAndPhotoViewer() {
        final Activity_Base base = openLink("/o/O203");
        Fragment info = waitForScreen(base, "Store Info");
        info.getView().findViewById(R.id.store_info_gallery).performClick();
        Fragment grid = waitForScreen(base, "Image Gallery");
        // another outlet's gallery, opened from a second link, leaves this one's images as they were
        Activity_Base other = openLink("/o/O201");
        waitForScreen(other, "Store Info").getView().findViewById(R.id.store_info_gallery).performClick();
        waitForScreen(other, "Image Gallery");
        // The grid is laid out only after the second outlet's gallery opened, so its two images
        // and title must still be those of O203.
        RecyclerView images = laidOut((RecyclerView) grid.getView().findViewById(R.id.gallery_list));
        assertEquals(2, images.getAdapter().getItemCount());
        // Child 1 is the second image, so the viewer starts on page 1.
        images.getChildAt(1).performClick();
        Intent next = shadowOf(base).getNextStartedActivity();
        assertEquals("Style Avenue Gurney's Gallery", next.getStringExtra("title"));

        Activity_Gallery gallery = Robolectric.buildActivity(Activity_Gallery.class, next).setup().get();
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The first fragment the pager created shows the second image's url, matching the tapped
        // position.
        assertEquals(backend.url() + "/img/O203_2.png", gallery.getSupportFragmentManager().getFragments().get(0).getArguments().getString("url"));
        // run(3000) moves the looper 3000 ms and the viewer stays open; another 1500 ms, 4500 ms
        // in all, finishes it, so the timeout falls between those marks.
        run(3000);
        assertFalse(gallery.isFinishing());
        run(1500);
        assertTrue(gallery.isFinishing());
    }

    /** Jobs 36 and 39: a signed-in member favourites an outlet on its store info and finds it under Favourite Merchants. */
    @Test
    public void favouriteOutletShowsInFavouriteMerchants() {
        final Activity_Base base = signIn();
        openDrawerRow(base, 2);
        final Fragment list = waitForScreen(base, "Store Locators");
        waitFor("card outlets", () -> texts(list.getView()).contains("Glow Spa Bangsar"));
        ListView rows = (ListView) list.getView().findViewById(R.id.merchant_listview);
        // Each row's Product holds the outlet id in its name, so the scan finds O204's position.
        int at = 0;
        while (!((Product) rows.getItemAtPosition(at)).getName().equals("O204")) at++;
        rows.performItemClick(rows.getAdapter().getView(at, null, rows), at, at);
        Fragment info = waitForScreen(base, "Store Info");
        info.getView().findViewById(R.id.merchant_details_fav).performClick();
        // The favourite shows up as an action the backend recorded; the last one names the action,
        // the outlet and a count of 1.
        waitFor("the favourite", () -> backend.actions().size() > 0);
        JsonObject action = backend.actions().get(backend.actions().size() - 1);
        assertEquals("outlet_fav", action.get("action_cd").getAsString());
        assertEquals("O204", action.get("item_id").getAsString());
        assertEquals(1, action.get("cnt").getAsInt());

        // Row -1 is the account entry at list position 0, which opens My Profile; its dashboard
        // menu child 2 is Favourite Merchants.
        openDrawerRow(base, -1);
        Fragment dashboard = waitForScreen(base, "My Profile");
        ((ViewGroup) dashboard.getView().findViewById(R.id.fragment_dashboard_menu)).getChildAt(2).performClick();
        final Fragment favourites = waitForScreen(base, "Favourite Merchants");
        waitFor("the favourite outlet", () -> texts(favourites.getView()).contains("Glow Spa Bangsar"));
        assertFalse(texts(favourites.getView()).contains("Kopi Corner"));
        // The favourites list is a genlocator.php request with fav_only set.
        assertEquals("true", lastRequest("genlocator.php").params.get("fav_only"));
        assertEquals("Favourite Merchants", String.valueOf(base.getSupportActionBar().getTitle()));
        shadowOf(base).clickMenuItem(R.id.menu_action_map);
        find(waitForScreen(base, "Google Map").getView(), MapView.class).getMapAsync(googleMap ->
                assertEquals("Glow Spa Bangsar", googleMap.getMarkers().get(0).getTitle()));

        // the outlet's card sign-up opens over its store info, which it hides
        base.onBackPressed();
        run(500);
        ListView favoured = (ListView) waitForScreen(base, "Favourite Merchants").getView().findViewById(R.id.merchant_listview);
        favoured.performItemClick(favoured.getAdapter().getView(0, null, favoured), 0, 0);
        Fragment outlet = waitForScreen(base, "Store Info");
        // Signed in, the card badge opens Member Register over the store info.
        outlet.getView().findViewById(R.id.merchant_info_card_ind).performClick();
        waitForScreen(base, "Member Register");
        assertTrue(outlet.isHidden());
    }

    /** A search with no match explains itself; with the server gone the list says so and keeps the stored outlets. */
    @Test
    public void merchantListEmptySearchAndNoConnection() {
        final Activity_Base base = startApp(false);
        waitForScreen(base, "Home");
        openDrawerRow(base, 2);
        final Fragment list = waitForScreen(base, "Store Locators");
        waitFor("card outlets", () -> texts(list.getView()).contains("Glow Spa Bangsar"));
        search(base, "zzz");
        final Fragment found = waitForScreen(base, "Merchant Search");
        // The no-result text quotes the query and names the category being searched.
        waitFor("no result", () -> texts(found.getView()).contains("No result found for 'zzz' in \nCard Merchants"));

        // The server stops, then the drawer moves away and back, so the list reloads, fails with
        // the no-connection toast and keeps the outlets it had.
        backend.stop();
        openDrawerRow(base, 5);
        openDrawerRow(base, 2);
        String noConnection = app.getString(R.string.dlg_msg_no_conn);
        waitFor("no connection", () -> noConnection.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(texts(waitForScreen(base, "Store Locators").getView()).contains("Glow Spa Bangsar"));
    }

    /** Signed out and with the server refusing, store info shows no deals, asks for a login to favourite, and sends the card badge to the login screen. */
    @Test
    public void storeInfoSignedOutWithServerDown() {
        final Activity_Base base = startApp(false);
        waitForScreen(base, "Home");
        openDrawerRow(base, 2);
        final Fragment list = waitForScreen(base, "Store Locators");
        waitFor("card outlets", () -> texts(list.getView()).contains("Glow Spa Bangsar"));
        // The server stops only after the list loaded, so the row can still be tapped but the
        // store info's deals feed cannot load.
        backend.stop();
        ListView rows = (ListView) list.getView().findViewById(R.id.merchant_listview);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        final Fragment info = waitForScreen(base, "Store Info");
        String refused = app.getString(R.string.dlg_msg_invalid_response);
        waitFor("the refused feed", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // With no deals loaded, the deals label is gone.
        assertEquals(View.GONE, info.getView().findViewById(R.id.merchant_detail_lbldeals).getVisibility());
        info.getView().findViewById(R.id.merchant_details_fav).performClick();
        // Signed out, favouriting only asks for a login, and the card badge leads to the login
        // screen.
        assertEquals("Please login", ShadowToast.getTextOfLatestToast());
        info.getView().findViewById(R.id.merchant_info_card_ind).performClick();
        assertEquals("Please login or register.", ShadowToast.getTextOfLatestToast());
        waitForScreen(base, "User Login");
    }

    /** With the server gone and nothing stored, Favourite Merchants says so and shows its empty text. */
    @Test
    public void favouriteMerchantsOfflineAndEmpty() {
        final Activity_Base base = signIn();
        openDrawerRow(base, -1);
        Fragment dashboard = waitForScreen(base, "My Profile");
        // The server stops before Favourite Merchants is opened, so nothing has been loaded and
        // the empty text shows.
        backend.stop();
        ((ViewGroup) dashboard.getView().findViewById(R.id.fragment_dashboard_menu)).getChildAt(2).performClick();
        final Fragment favourites = waitForScreen(base, "Favourite Merchants");
        waitFor("no connection", () -> "No Internet Connection or Server Busy".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(texts(favourites.getView()).contains("No Favourite Merchant Found."));
    }

    /** Outlet details from a Product's JSON list all its phones; by id with the server gone they say so. */
    @Test
    public void outletDetailsFromJsonAndOffline() {
        // Product's fields carry the outlet here: name is the id, start date the title shown, and
        // color a JSON object of up to three phones.
        Product outlet = new Product();
        outlet.setName("O299");
        outlet.setStartDate("Pop-up Kiosk");
        outlet.setColor("{\"phone\":\"03-1111 0001\",\"phone2\":\"03-1111 0002\",\"phone3\":\"03-1111 0003\"}");
        // using_data passes the whole outlet as Gson JSON, so no request is needed to show it.
        Intent json = new Intent(app, Activity_MerchantDetails.class).putExtra("using_data", new Gson().toJson(outlet));
        final Activity_MerchantDetails details = Robolectric.buildActivity(Activity_MerchantDetails.class, json).setup().get();
        assertEquals("Pop-up Kiosk", String.valueOf(details.getSupportActionBar().getTitle()));
        details.findViewById(R.id.merchant_detail_call).performClick();
        assertEquals("03-1111 0001\n03-1111 0002\n03-1111 0003\n", texts(ShadowAlertDialog.getLatestAlertDialog().getListView()));
        // The outlet has no location, so directions only show a toast.
        details.findViewById(R.id.merchant_detail_direction).performClick();
        assertEquals("No location specified.", ShadowToast.getTextOfLatestToast());

        backend.stop();
        // Asked by id with the server gone, the details activity reports no connection.
        Intent byId = new Intent(app, Activity_MerchantDetails.class).putExtra("using_id", "O201");
        Robolectric.buildActivity(Activity_MerchantDetails.class, byId).setup();
        String noConnection = app.getString(R.string.dlg_msg_no_conn);
        waitFor("no connection", () -> noConnection.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The first-run flag is set to false so the splash goes straight to the linked page instead of
     * the login screen.
     */
    Activity_Base openLink(String path) {
        app.getSharedPreferences("com.galvadex.cex", Context.MODE_PRIVATE).edit().putBoolean("Appfirstrun", false).commit();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ctx.merchantguide.example" + path));
        return openBase(Robolectric.buildActivity(Activity_Splash.class, link).setup().get());
    }

    static RecyclerView laidOut(RecyclerView view) {
        // Measuring at exactly 480 by 800 and laying out at that size makes the RecyclerView
        // create its visible children.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    /** Taps the row showing this text in the sheet or list dialog on top. */
    static void choose(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first AdapterView in the top dialog holds the rows, and each row is built fresh from
        // the adapter to match its text.
        AdapterView<?> rows = find(dialog.getWindow().getDecorView(), AdapterView.class);
        Adapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (texts(adapter.getView(i, null, rows)).contains(text)) {
                // The row is clicked by position with no view, then five looper slices let the
                // choice take effect.
                rows.performItemClick(null, i, adapter.getItemId(i));
                run(500);
                return;
            }
        }
        // When no row matches, the error lists every row's text.
        throw new AssertionError("no row " + text + " in\n" + texts(rows));
    }
}
