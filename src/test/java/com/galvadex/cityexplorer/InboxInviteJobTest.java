/*
 * Drives the inbox and invite-friends jobs end to end on top of JobTestCase. Each test signs in,
 * then reaches its screen through openMenu, which taps a row of the profile's dashboard menu and
 * waits for the screen with the given tag. Assertions read what the views show and which requests
 * BackendServer recorded. The inbox tests read message dialogs through ShadowDialog and point
 * backend.url at an unreachable host to force the error dialog. The invite test registers a
 * browser activity first so that the view intent for a rewritten link can resolve.
 */
package com.galvadex.cityexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.galvadex.backend.BackendServer;
import com.galvadex.cex.utils.MessageDialogFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class InboxInviteJobTest extends JobTestCase {

    /** Signs in and taps a row of the profile's menu. */
    private Fragment openMenu(Activity_Base base, int row, String tag) {
        // The dashboard is only reachable once signed in, so waiting for My Profile also confirms
        // the sign-in landed there.
        Fragment profile = waitForScreen(base, "My Profile");
        ((ViewGroup) profile.getView().findViewById(R.id.fragment_dashboard_menu)).getChildAt(row).performClick();
        // run(300) steps the main looper in three 100 ms slices, letting the click's fragment
        // transaction commit before waitForScreen starts polling.
        run(300);
        return waitForScreen(base, tag);
    }

    /** Job 40: the inbox lists inbox_list; a message with an item offers to show it, a plain one only Ok. */
    @Test
    public void inboxShowsPushDialog() {
        final Activity_Base base = signIn();
        final Fragment inbox = openMenu(base, 1, "Inbox");
        final ListView rows = (ListView) inbox.getView().findViewById(R.id.fragment_inbox_itemlist);
        // The list is filled by a background load, so the adapter can still be null or short;
        // waiting for exactly two rows guarantees that both positions clicked below exist.
        waitFor("the messages", () -> rows.getAdapter() != null && rows.getCount() == 2);
        assertTrue(texts(rows).contains("Thanks for joining City Explorer."));
        BackendServer.Request request = lastRequest("index_cex.php");
        // Joining tag and user_id into one string lets a single failure message show both values.
        assertEquals("inbox_list 1", request.body.get("tag").getAsString() + " " + request.body.get("user_id").getAsString());

        // Row 0 is the plain message: its dialog lists title, text, date and a lone Ok, and btn2
        // closes it.
        rows.performItemClick(null, 0, 0);
        Dialog plain = ShadowDialog.getLatestDialog();
        // texts starts from the title view's root so the whole dialog is compared line by line,
        // not just the title.
        assertEquals("Welcome\nThanks for joining City Explorer.\n\n01 Jun 2025\nOk\n", texts(plain.findViewById(R.id.push_dialog_title).getRootView()));
        plain.findViewById(R.id.push_dialog_btn2).performClick();

        // Row 1 carries an item, so its buttons read Dismiss and Show, and btn2 is Show, which
        // opens the item's voucher screen.
        rows.performItemClick(null, 1, 0);
        Dialog item = ShadowDialog.getLatestDialog();
        assertTrue(texts(item.getWindow().getDecorView()).contains("Dismiss\nShow"));
        item.findViewById(R.id.push_dialog_btn2).performClick();
        final Fragment detail = waitForScreen(base, "Mobile Voucher");
        waitFor("the item", () -> texts(detail.getView()).contains("Kopi for two"));
        // The voucher screen loads the item's feed, and the request carries the item id as pid.
        assertEquals("P101", lastRequest("genrss_ts.php").params.get("pid"));
    }

    /** Job 40 offline: the inbox tells of no connection. */
    @Test
    public void inboxWithoutConnection() {
        final Activity_Base base = signIn();
        // Changing the property after sign-in sends only the inbox's request to a host that cannot
        // be reached; stopBackend clears it after the test.
        System.setProperty("backend.url", "http://offline.invalid");
        openMenu(base, 1, "Inbox");
        waitFor("the error", () -> base.getSupportFragmentManager().findFragmentByTag("error") != null);
        MessageDialogFragment error = (MessageDialogFragment) base.getSupportFragmentManager().findFragmentByTag("error");
        assertTrue(texts(error.getDialog().getWindow().getDecorView()).contains("No Connection"));
    }

    /** The inbox still loading when the screen is recreated: the reply reaches no detached screen. */
    @Test
    public void inboxLoadOutlivesRecreation() {
        // firstRun is used instead of signIn because recreate needs the ActivityController, not
        // just the activity.
        ActivityController<Activity_Base> base = LoginJobTest.firstRun(app);
        View login = screen(base.get()).getView();
        login.findViewById(R.id.rdCardNo).performClick();
        type(login, R.id.fragment_login_card, "6000100010001");
        type(login, R.id.fragment_login_pass, "secret1");
        login.findViewById(R.id.fragment_login_submit).performClick();
        waitFor("the balance", () -> texts(waitForScreen(base.get(), "My Profile").getView()).contains("1200 Points"));
        // The inbox is opened and the activity recreated while the test holds backend's monitor,
        // so both happen before the test steps on; the check is that the recreated activity still
        // ends on My Profile once a late reply has had time to arrive.
        synchronized (backend) {
            openMenu(base.get(), 1, "Inbox");
            base.recreate();
        }
        // Ten looper slices give any pending inbox reply time to come back after recreation.
        run(1000);
        waitForScreen(base.get(), "My Profile");
    }

    /** Job 41: the invite page for the member, the share chooser with the member's invite link, and a safari:// link. */
    @Test
    public void inviteFriends() throws Exception {
        // Without an activity that handles http view intents, the browser intent checked at the
        // end would have nothing to resolve to.
        install("browser", Intent.ACTION_VIEW, "http", null);
        final Activity_Base base = signIn();
        Fragment invite = openMenu(base, 4, "Invite Friends");
        WebView page = (WebView) invite.getView().findViewById(R.id.fragment_invite_wv);
        // Only the path and query are checked, since the host and port come from the running
        // backend.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/invitefriend/intro_friend.2.php?user_id=1"));

        invite.getView().findViewById(R.id.fragment_invite_btn).performClick();
        // The share button starts a chooser that wraps the real share intent in EXTRA_INTENT,
        // whose EXTRA_TEXT holds the member's invite link.
        Intent chooser = shadowOf(base).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("http://app.example/invitefriend/intro_friend.2.php?user_id=1",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Calling the page's WebViewClient directly hands it a link in the safari scheme; the
        // activity it starts is a view intent on the same address under http.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "safari://shop.example/join");
        Intent browser = shadowOf(base).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://shop.example/join", browser.getAction() + " " + browser.getDataString());
    }
}
