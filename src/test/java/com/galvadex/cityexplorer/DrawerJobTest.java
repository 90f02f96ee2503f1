/*
 * Drives Activity_Base's drawer and back key, and the two dial prompts, through Robolectric. The
 * first test puts one activity through a fixed run of back presses, each set up so a different
 * case answers it: a drawer screen, a pushed detail, an open drawer, then the two-press exit. The
 * second test first checks the case where no app can dial. It then registers a dial activity with
 * the shadow package manager, so the same button now starts an ACTION_DIAL intent.
 */
package com.galvadex.cityexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DrawerJobTest extends JobTestCase {

    /** Job 9: a drawer row opens its screen; back leads to Home, closes the drawer, pops a pushed screen, and twice in 2 s exits. */
    @Test
    public void drawerRowsAndBackLeadHomeThenOut() {
        final Activity_Base base = startApp(false);
        waitForScreen(base, "Home");
        // Row 7 shows Settings; back from a screen reached through the drawer returns to Home, not
        // out of the app.
        openDrawerRow(base, 7);
        waitForScreen(base, "Settings");
        base.onBackPressed();
        waitForScreen(base, "Home");

        final ListView deals = (ListView) screen(base).getView().findViewById(R.id.main_view_deals_lv);
        waitFor("deals", () -> deals.getAdapter().getCount() > 0);
        deals.performItemClick(deals.getAdapter().getView(0, null, deals), 0, 0);
        waitForScreen(base, "Instant Redemption");
        base.onBackPressed();
        waitForScreen(base, "Home");
        // Popping the pushed detail leaves the back stack empty, so Home is the only screen left.
        assertEquals(0, base.getSupportFragmentManager().getBackStackEntryCount());

        DrawerLayout drawer = (DrawerLayout) base.findViewById(R.id.drawer_layout);
        // Opened without animation so the open state holds at once.
        drawer.openDrawer(Gravity.START, false);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        base.onBackPressed();
        // Closing animates, so the looper runs in 100 ms steps and computeScroll is called each
        // step to move the drawer's slide along.
        for (int frame = 0; frame < 10; frame++) {
            run(100);
            drawer.computeScroll();
        }
        run(100);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // Back with the drawer open only closes it; the activity keeps running.
        assertFalse(base.isFinishing());

        // The first press at Home only shows the toast and arms the exit.
        base.onBackPressed();
        assertEquals("Tap back again to exit.", ShadowToast.getTextOfLatestToast());
        // Waiting 2.1 s, past the 2 s window, lets the arming lapse, so the next press arms again
        // and only the press right after it finishes.
        run(2100);
        base.onBackPressed();
        assertFalse("a late second press only arms again", base.isFinishing());
        base.onBackPressed();
        assertTrue(base.isFinishing());
    }

    /** Job 10: the login screen's help link and the drawer's Call Us dial their numbers, or tell that the device can't. */
    @Test
    public void helpAndCallUsDialOrTellTheDeviceCannot() throws Exception {
        Activity_Base base = startApp(true);
        waitForScreen(base, "User Login").getView().findViewById(R.id.fragment_login_help).performClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Need help? Please call 06-5550100 for assistance.", shadowOf(help).getMessage().toString());
        // With no activity to take a tel intent, the positive button shows the toast and starts
        // nothing.
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        assertEquals("Your device does not support this feature", ShadowToast.getTextOfLatestToast());

        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        // An activity whose DIAL filter takes the tel scheme in the default category makes the
        // intent resolvable.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, dial);

        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        // The dialled URI keeps only the digits of the number in the message; the dash is dropped.
        assertEquals("tel:065550100", shadowOf(base).getNextStartedActivity().getDataString());

        openDrawerRow(base, 6);
        AlertDialog callUs = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Speak to us by call this number 1-700-00-0000", shadowOf(callUs).getMessage().toString());
        callUs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        Intent call = shadowOf(base).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // Here all three dashes are dropped: 1-700-00-0000 becomes 1700000000.
        assertEquals("tel:1700000000", call.getDataString());
        assertTrue("the screen stays", waitForScreen(base, "User Login").isVisible());
    }

}
