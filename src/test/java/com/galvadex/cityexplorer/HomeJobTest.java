/*
 * Covers Home: the banner slider and the guest login strip, the member header, and the stored
 * deals shown when the server refuses. It also covers the QR scan menu with the sorting of scanned
 * links, and the walkthrough from the info menu. openHome is the shared start; it waits until the
 * deals list shows a known deal, so every test begins with the feed loaded. tapBanner uses find to
 * locate a slider page by its text, then clicks the nearest ancestor that has a click listener,
 * because the click is set on a parent, not on the text.
 */
package com.galvadex.cityexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.galvadex.cex.database.PromoDao;
import com.galvadex.cex.model.InboxMessage;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class HomeJobTest extends JobTestCase {

    private Activity_Base openHome() {
        Activity_Base base = startApp(false);
        waitForScreen(base, "Home");
        waitFor("deals", () -> texts(screen(base).getView().findViewById(R.id.main_view_deals_lv)).contains("Kopi for two"));
        return base;
    }

    /** Taps the slider page showing this banner's description, swiping to it first. */
    private static void tapBanner(Activity_Base base, int index, String description) {
        SliderLayout slider = (SliderLayout) base.findViewById(R.id.slider);
        // Moving to the page and running 500 ms lets the slider settle, so the page for that index
        // is laid out before it is searched.
        slider.setCurrentPosition(index);
        run(500);
        View view = find(slider, description);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        run(500);
    }

    /**
     * Searches depth first, children in index order, and returns the first TextView whose whole
     * text equals the given string, or null if none does; a partial match doesn't count.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Job 11: a guest sees the banners and the login strip; each banner opens what its URL names. */
    @Test
    public void bannersOpenTheirLinksAndGuestSeesLoginStrip() {
        Activity_Base base = openHome();
        assertEquals(View.VISIBLE, base.findViewById(R.id.main_view_loginview).getVisibility());

        // Banners 0, 1 and 2 name a deal, an outlet and a web page, so the same tap opens a detail
        // screen, a store screen or a browser.
        tapBanner(base, 0, "Kopi for two at RM 5");
        waitForScreen(base, "Detail");
        base.onBackPressed();
        waitForScreen(base, "Home");

        tapBanner(base, 1, "Style Avenue opens at Gurney");
        waitForScreen(base, "Store Info");
        assertEquals("Style Avenue Gurney", String.valueOf(base.getSupportActionBar().getTitle()));
        base.onBackPressed();
        waitForScreen(base, "Home");

        tapBanner(base, 2, "What's new this month");
        // The web banner leaves the app, so it is checked through the started intent, not a
        // screen.
        Intent browser = shadowOf(base).getNextStartedActivity();
        assertEquals("http://content.example/announce.htm", browser.getDataString());

        base.findViewById(R.id.main_view_loginview).performClick();
        waitForScreen(base, "User Login");
    }

    /** Job 11 for a member: the header shows the name and the points the dashboard loaded. */
    @Test
    public void memberHeaderShowsNameAndPoints() {
        Activity_Base base = signIn();
        // Waiting on My Profile first makes sure the dashboard has loaded the points before Home
        // reads them.
        waitFor("the balance", () -> texts(waitForScreen(base, "My Profile").getView()).contains("1200 Points"));
        openDrawerRow(base, 0);
        View home = waitForScreen(base, "Home").getView();
        // For a member the login strip takes no space at all, not just hidden.
        assertEquals(View.GONE, home.findViewById(R.id.main_view_loginview).getVisibility());
        assertEquals("Aisyah Rahman", ((TextView) home.findViewById(R.id.main_view_username)).getText().toString());
        assertEquals("1200 Points", ((TextView) home.findViewById(R.id.main_view_userpoints)).getText().toString());
    }

    /** A refused connection ends Home's feed load with the invalid-response toast, and Home lists the stored deals with their count left and price. */
    @Test
    public void homeWithoutServer() {
        Activity_Base base = openHome();
        // Stopping the server after the first load makes the reload fail with a refused
        // connection, shown as the invalid-response toast, while the list falls back to what the
        // first load stored.
        backend.stop();
        openDrawerRow(base, 0);
        waitFor("the toast", () -> app.getString(R.string.dlg_msg_invalid_response).equals(ShadowToast.getTextOfLatestToast()));
        run(500);
        ListView deals = (ListView) waitForScreen(base, "Home").getView().findViewById(R.id.main_view_deals_lv);
        String listed = texts(deals);
        // The listed text is the failure message, so a failing run shows what was on screen.
        assertTrue(listed, listed.contains("Kopi for two") && listed.contains("120 left") && listed.contains("RM 5"));
        // a deal's sort key is its date as yyyyMMddHHmmss (Kopi for two: 2 June 2025)
        for (InboxMessage deal : new PromoDao(Activity_Base.getDatabase(app)).getByFeedId("rw_PVC")) {
            // The deal's title is matched through getCreatedAt, and only that deal's group is
            // checked.
            if (deal.getCreatedAt().equals("Kopi for two")) assertTrue(deal.getGroup(), deal.getGroup().startsWith("202506"));
        }
    }

    private static Intent scanned(String contents) {
        // Builds a scan result as the scanner returns it: the contents plus the QR_CODE format.
        return new Intent().putExtra(Intents.Scan.RESULT, contents).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
    }

    /** Job 13: Home's menu starts the scanner and a scanned deal link opens the deal. */
    @Test
    public void scannedDealLinkOpensTheDeal() {
        Activity_Base base = openHome();
        shadowOf(base).clickMenuItem(R.id.menu_action_qr);
        Intent scan = shadowOf(base).getNextStartedActivity();
        assertEquals(Intents.Scan.ACTION, scan.getAction());
        // Handing the result back for the scan intent reaches Home's onActivityResult; a /p/ link
        // on the api host opens that deal.
        shadowOf(base).receiveResult(scan, Activity.RESULT_OK, scanned("http://api.example/p/P101"));
        waitFor("the deal", () -> screen(base) instanceof PromotionDetailsFragment && texts(screen(base).getView()).contains("Kopi for two"));
    }

    /** Scan results: cancelled, a foreign link, and outlet and merchant links. */
    @Test
    public void scanResults() {
        Activity_Base base = openHome();
        Fragment home = screen(base);
        // onActivityResult is called directly with the integrator's request code, so each result
        // is tried without starting the scanner.
        home.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        // A bare host and a link on an unknown host are both rejected with the same toast, and
        // Home stays on screen.
        home.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scanned("http://api.example/"));
        assertEquals("Invalid Qrcode, please rescan.", ShadowToast.getTextOfLatestToast());
        home.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scanned("http://elsewhere.example/p/P101"));
        assertEquals("Invalid Qrcode, please rescan.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(base) == home);

        // A /o/ link opens the outlet's store info and a /m/ link opens the merchant's outlet
        // list; the /m/ link comes from a second host, so more than one host is accepted.
        home.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scanned("http://api.example/o/O204"));
        waitForScreen(base, "Store Info");
        assertEquals("Glow Spa Bangsar", String.valueOf(base.getSupportActionBar().getTitle()));
        base.onBackPressed();
        waitForScreen(base, "Home");
        home.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scanned("http://staging.example/m/M1"));
        waitFor("the merchant's outlets", () -> screen(base) instanceof MerchantListFragment
                && texts(screen(base).getView()).contains("Kopi Corner Petaling Jaya") && texts(screen(base).getView()).contains("Kopi Corner Bukit Bintang"));
    }

    /** Job 14: Home's info menu opens the walkthrough, whose button closes it. */
    @Test
    public void infoMenuOpensWalkthrough() {
        Activity_Base base = openHome();
        shadowOf(base).clickMenuItem(R.id.menu_action_info);
        Intent intent = shadowOf(base).getNextStartedActivity();
        assertEquals(Activity_WalkThrough.class.getName(), intent.getComponent().getClassName());
        // The walkthrough is built from the captured intent, because a started activity is only
        // recorded, not launched.
        ActivityController<Activity_WalkThrough> walk = Robolectric.buildActivity(Activity_WalkThrough.class, intent).setup();
        assertTrue(texts(walk.get().findViewById(R.id.walkthrough_pager)).contains("Browse deals"));
        walk.get().findViewById(R.id.walkthrough_close).performClick();
        assertTrue(walk.get().isFinishing());
    }
}
