/*
 * Tests the events screen opened from drawer row 4. It covers the list, the location sheet and the
 * search that reload the list, and the favourite icon for a guest and for a member. It also covers
 * the no-connection and server-down messages, and the event detail with its exhibitors, voucher,
 * calendar, map, share and in-page links. openEvents returns the screen only after the list shows
 * a known event, and list finds the list view on that screen. The nested Calendar provider is
 * registered under the calendar authority, so adding an event and checking for a duplicate both
 * run in the test's own process.
 */
package com.galvadex.cityexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galvadex.cex.database.PromoDao;
import com.galvadex.cex.model.InboxMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EventsJobTest extends JobTestCase {

    /** Taps a row of the bottom sheet shown last. */
    static void pickSheetRow(int position) {
        // The sheet's rows sit in the newest dialog's window, so its view tree is searched for the
        // first AbsListView, and the click carries the adapter's id for that position.
        AbsListView grid = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AbsListView.class);
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
        // 300 ms lets the sheet close and the reload it starts get going.
        run(300);
    }

    private Fragment openEvents(Activity_Base base) {
        openDrawerRow(base, 4);
        final Fragment events = waitForScreen(base, "What's Happening");
        // The list is filled from the network, so the screen is returned only once a known title
        // shows.
        waitFor("events", () -> texts(events.getView()).contains("Gurney Fashion Week"));
        return events;
    }

    private static ListView list(Fragment screen) {
        return (ListView) screen.getView().findViewById(R.id.menu_promotion_listview);
    }

    /** Job 32: drawer row 4 lists the rw_EVT feed; the location sheet and a search reload it. */
    @Test
    public void eventsListByLocationAndSearch() {
        final Activity_Base base = startApp(false);
        waitForScreen(base, "Home");
        final Fragment events = openEvents(base);
        // A row's text joins title, date range and outlet with line breaks, in that order.
        assertTrue(texts(events.getView()).contains("Street Food Festival\n01 Jul 2027 - 03 Jul 2027\nKopi Corner Bukit Bintang"));
        // the stored group keys start with the year and month of each event's date (3 Jun and 28 May 2025)
        String groups = "";
        // Only the first six characters of each group, year and month, are compared, in the order
        // getByFeedId returns the rows.
        for (InboxMessage stored : new PromoDao(Activity_Base.getDatabase(app)).getByFeedId("rw_EVT")) groups += stored.getGroup().substring(0, 6) + " ";
        assertEquals("202506 202505 ", groups);

        events.getView().findViewById(R.id.fragment_events_loc).performClick();
        // Sheet row 4 is the location sent as MY_PNG in loc_cat; Street Food Festival disappearing
        // marks the end of the reload.
        pickSheetRow(4);
        waitFor("the Penang events", () -> !texts(events.getView()).contains("Street Food Festival"));
        assertEquals("MY_PNG", lastRequest("genrss_ts.php").params.get("loc_cat"));
        // After choosing a location, each row starts with the location's name before the title.
        assertTrue(texts(events.getView()).contains("Pulau Pinang\nGurney Fashion Week"));

        search(base, "food");
        final Fragment found = screen(base);
        waitFor("the search", () -> "food".equals(lastRequest("genrss_ts.php").params.get("q")));
        // Nothing matches food here, so the empty label is shown with the query appended, and the
        // search screen sits over the hidden list.
        waitFor("no Penang event with food", () -> found.getView().findViewById(R.id.events_no_item).getVisibility() == View.VISIBLE);
        assertEquals("No Events Found for food", texts(found.getView().findViewById(R.id.events_no_item)).trim());
        assertTrue(events.isHidden());

        // back on the list, an event opens over it: the list is hidden, not the search left
        base.onBackPressed();
        // 500 ms lets the back transaction finish before the list is used.
        run(500);
        list(events).performItemClick(null, 0, 0);
        waitForScreen(base, "Event Details");
        assertTrue(events.isHidden());
    }

    /** Job 32: the favourite icon asks a guest to log in, and sends a member's rss_fav. */
    @Test
    public void favouriteAnEvent() {
        Activity_Base base = startApp(false);
        waitForScreen(base, "Home");
        // With no one signed in, row 0's icon sends nothing; it opens the login screen and toasts.
        list(openEvents(base)).getChildAt(0).findViewById(R.id.list_events_fav_ic).performClick();
        waitFor("the login screen", () -> base.getSupportFragmentManager().findFragmentByTag("User Login") != null);
        assertEquals("Please login", ShadowToast.getTextOfLatestToast());

        // The guest's activity is finished first, so the member's session starts on a new one.
        base.finish();
        final Activity_Base member = signIn();
        ListView rows = list(openEvents(member));
        // Row 1 is E202, so the sent item_id shows that the tapped row, not the first one, is
        // used.
        rows.getChildAt(1).findViewById(R.id.list_events_fav_ic).performClick();
        waitFor("rss_fav", () -> backend.actions().size() == 1);
        assertEquals("rss_fav", backend.actions().get(0).get("action_cd").getAsString());
        assertEquals("E202", backend.actions().get(0).get("item_id").getAsString());
        // cnt is read as a number here, while the action log test reads it as a string; Gson's
        // getAsInt takes either a number or a numeric string.
        assertEquals(1, backend.actions().get(0).get("cnt").getAsInt());
        assertEquals("1", backend.actions().get(0).get("user_id").getAsString());
    }

    /** Job 32 offline (no host) and with the server down (a refused connection reads as an invalid response). */
    @Test
    public void eventsWithoutConnection() {
        final Activity_Base base = startApp(false);
        waitForScreen(base, "Home");
        // The .invalid domain never resolves, so the request fails before any connection and the
        // app shows its no-connection message.
        System.setProperty("backend.url", "http://offline.invalid");
        openDrawerRow(base, 4);
        final Fragment events = waitForScreen(base, "What's Happening");
        final String noConnection = app.getString(R.string.dlg_msg_no_conn);
        waitFor("the no connection toast", () -> noConnection.equals(ShadowToast.getTextOfLatestToast()));
        // The same message also fills the empty-list label, not only the toast.
        assertEquals(noConnection, texts(events.getView().findViewById(R.id.events_no_item)).trim());

        // Restoring the real URL and then stopping the server lets the host resolve but gets the
        // connection refused, which the app reports as an invalid response.
        System.setProperty("backend.url", backend.url());
        backend.stop();
        events.getView().findViewById(R.id.fragment_events_loc).performClick();
        pickSheetRow(0);
        final String invalid = app.getString(R.string.dlg_msg_invalid_response);
        waitFor("the invalid response toast", () -> invalid.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(invalid, texts(events.getView().findViewById(R.id.events_no_item)).trim());
    }

    /** Job 33: the detail shows the event, its exhibitors, its vouchers, the calendar, the map and the share chooser. */
    @Test
    public void eventDetail() throws Exception {
        install("browser", Intent.ACTION_VIEW, "http", null);
        // Registering Calendar under com.android.calendar, the authority CalendarContract uses,
        // routes the detail's inserts and queries to it.
        Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
        final Activity_Base base = startApp(false);
        waitForScreen(base, "Home");
        ListView rows = list(openEvents(base));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        final Fragment detail = waitForScreen(base, "Event Details");
        // The detail requests its exhibitors after it opens, so the event id is checked only once
        // that request has been seen.
        waitFor("the exhibitors request", () -> lastRequest("event_exhibitors.php") != null);
        assertEquals("E201", lastRequest("event_exhibitors.php").params.get("event_id"));
        // The detail orders its header differently from a list row: outlet before the dates, then
        // the time range.
        assertTrue(texts(detail.getView()).contains("Street Food Festival\nKopi Corner Bukit Bintang\n01 Jul 2027 - 03 Jul 2027\n10:00 AM - 10:00 PM"));

        detail.getView().findViewById(R.id.event_detail_exhibitor).performClick();
        // the first exhibitor's outlet, the only one found, opens its store info
        waitForScreen(base, "Store Info");
        waitFor("the exhibitor", () -> "Kopi Corner Bukit Bintang".equals(base.getSupportActionBar().getTitle()));
        // The store info is loaded by the outlet's id, O201.
        assertEquals("O201", lastRequest("genlocator.php").params.get("id"));
        base.onBackPressed();
        run(500);

        // the event has one voucher: its list gives way to the voucher's detail
        detail.getView().findViewById(R.id.event_detail_voucher).performClick();
        final Fragment voucher = waitForScreen(base, "Mobile Info");
        waitFor("the voucher", () -> texts(voucher.getView()).contains("RM 10 food voucher"));
        // The voucher list is requested with the voucher feed id plus this event's id.
        assertEquals("rw_EVV E201", lastRequest("genrss_ts.php").params.get("feed_id") + " "
                + lastRequest("genrss_ts.php").params.get("vch_event_id"));
        base.onBackPressed();
        run(500);

        // The first tap inserts into Calendar. The second tap finds that row through the
        // provider's query on title, start and end, so the event is not added again.
        detail.getView().findViewById(R.id.event_detail_add_calendar).performClick();
        assertEquals("Event added to calendar.", ShadowToast.getTextOfLatestToast());
        detail.getView().findViewById(R.id.event_detail_add_calendar).performClick();
        assertEquals("Event already added to calendar.", ShadowToast.getTextOfLatestToast());

        detail.getView().findViewById(R.id.event_detail_loc).performClick();
        Fragment map = waitForScreen(base, "Google Map");
        assertTrue(map instanceof LocationMapFragment);
        // The map is pushed over the detail, which is then not visible.
        assertFalse(detail.isVisible());
        base.onBackPressed();
        run(500);

        shadowOf(base).clickMenuItem(R.id.menu_action_share);
        Intent chooser = shadowOf(base).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is the event's public link, built from its id.
        assertEquals("http://api.example/p/E201", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // a safari:// link in the description opens the browser on its http address
        WebView page = (WebView) detail.getView().findViewById(R.id.fragment_events_detail_webview);
        // The page's client is called directly with the link, as a tap on it in the page would do.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "safari://streetfood.example/map");
        Intent browser = shadowOf(base).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://streetfood.example/map", browser.getDataString());
    }

    /** The device calendar: events inserted, and the instances query that finds one by title and times. */
    public static class Calendar extends ContentProvider {
        /**
         * Inserted events, in insert order; an event's id is its index plus one, as both insert's
         * URI and query's first column use.
         */
        private final List<ContentValues> events = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only inserts on the events path are kept; any other path still gets a URI numbered
            // with the current count.
            if (uri.getPath().equals("/events")) events.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(events.size()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Each row fills exactly three columns in the order id, start, title, so the caller's
            // projection must have three columns, because MatrixCursor rejects rows of any other
            // length.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < events.size(); i++) {
                ContentValues event = events.get(i);
                // The selection text is ignored; the args are read by position as title, start and
                // end, and compared as strings.
                if (event.getAsString(CalendarContract.Events.TITLE).equals(args[0]) && event.getAsString(CalendarContract.Events.DTSTART).equals(args[1])
                        && event.getAsString(CalendarContract.Events.DTEND).equals(args[2])) {
                    cursor.addRow(new Object[] { i + 1, args[1], args[0] });
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Deletes and updates change nothing and report zero rows.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
