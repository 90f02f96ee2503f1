/*
 * Checks the Settings preference list and the About and About Us screens, reached through drawer
 * rows 7 and 8. rows reads every preference row through the list's adapter, so rows that are not
 * on screen still count, and tap finds a Preference by its title and clicks its position. The
 * choose helper from MerchantJobTest picks a value from the dialog each setting opens. After the
 * settings change, the store locator's genlocator.php request is checked for the new values, and
 * Clear All Data is checked through BranchDao against the outlet cache.
 */
package com.galvadex.cityexplorer;

import static com.galvadex.cityexplorer.MerchantJobTest.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;

import com.galvadex.cex.database.BranchDao;
import com.galvadex.cex.utils.SettingsStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsJobTest extends JobTestCase {

    /** Job 42: Settings stores show distance, the outlet limit and the gallery timeout, which the outlet list then sends; clear data empties the outlet cache. */
    @Test
    public void settingsAreStoredAndClearDataEmptiesTheCache() {
        final Activity_Base base = startApp(false);
        waitForScreen(base, "Home");
        openDrawerRow(base, 7);
        ListView rows = (ListView) waitForScreen(base, "Settings").getView();
        String shown = rows(rows);
        assertTrue(shown, shown.contains("Login") && !shown.contains("Logout"));
        // These are the defaults before any change: 15 outlets per load and a 4-second gallery
        // timeout.
        assertTrue(shown, shown.contains("Load 15 outlets at a time") && shown.contains("After 4 seconds of inactivity"));
        // After this tap, the outlet request below carries use_gps=false.
        tap(rows, "Show Distance");
        tap(rows, "Outlet Load Limit");
        choose("20");
        tap(rows, "Gallery Timeout");
        choose("8");
        assertTrue(rows(rows).contains("Load 20 outlets at a time"));
        assertEquals(8, SettingsStore.getGalleryTimeout(app));

        openDrawerRow(base, 2);
        final Fragment list = waitForScreen(base, "Store Locators");
        waitFor("card outlets", () -> texts(list.getView()).contains("Glow Spa Bangsar"));
        // limit_dur follows the outlet limit chosen above, 20 instead of 15.
        assertEquals("20", lastRequest("genlocator.php").params.get("limit_dur"));
        assertEquals("false", lastRequest("genlocator.php").params.get("use_gps"));

        openDrawerRow(base, 7);
        tap((ListView) waitForScreen(base, "Settings").getView(), "Clear All Data");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to clear all the application data?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("data cleared", () -> "Successfully clear Data".equals(ShadowToast.getTextOfLatestToast()));
        // An empty result for findBranchesByType("", true) shows that the cached outlets went with
        // the rest of the data.
        assertTrue(new BranchDao(Activity_Base.getDatabase(app)).findBranchesByType("", true).isEmpty());

        // Clearing the data leaves the user signed out, so Settings offers Login, and Login opens
        // the User Login screen.
        tap((ListView) waitForScreen(base, "Settings").getView(), "Login");
        waitForScreen(base, "User Login");
    }

    /** Job 42: a signed-in member's Settings offer Logout instead of Login. */
    @Test
    public void signedInSettingsOfferLogout() {
        Activity_Base base = signIn();
        openDrawerRow(base, 7);
        String shown = rows((ListView) waitForScreen(base, "Settings").getView());
        assertTrue(shown, shown.contains("Logout") && !shown.contains("Login"));
    }

    /** Job 43: About from Settings shows the version and package and links to the store listing; back returns to Settings. */
    @Test
    public void aboutShowsVersionAndStoreLink() {
        final Activity_Base base = startApp(false);
        waitForScreen(base, "Home");
        openDrawerRow(base, 7);
        tap((ListView) waitForScreen(base, "Settings").getView(), "About");
        // The About screen is found under the "Edit Profile" name, while the action bar shows
        // "About" followed by the app name.
        final Fragment about = waitForScreen(base, "Edit Profile");
        assertEquals("About " + app.getString(R.string.app_name), String.valueOf(base.getSupportActionBar().getTitle()));
        String shown = rows((ListView) about.getView());
        assertTrue(shown, shown.contains("1.0") && shown.contains("com.galvadex.cityexplorer"));
        tap((ListView) about.getView(), "Play Store");
        Intent store = shadowOf(base).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.galvadex.cityexplorer", store.getDataString());
        base.onBackPressed();
        waitForScreen(base, "Settings");
    }

    /** Job 43: drawer row 8 opens About Us with its Info, Announcement and T&C pages. */
    @Test
    public void aboutUsPages() {
        final Activity_Base base = startApp(false);
        waitForScreen(base, "Home");
        openDrawerRow(base, 8);
        Fragment aboutUs = waitForScreen(base, "About Us");
        ViewPager pager = (ViewPager) aboutUs.getView().findViewById(R.id.pager);
        assertEquals("Info", pager.getAdapter().getPageTitle(0));
        assertEquals("Announcement", pager.getAdapter().getPageTitle(1));
        assertEquals("T&C", pager.getAdapter().getPageTitle(2));
        aboutUs.getView().findViewById(R.id.fragment_contact_call).performClick();
        // The call button shows this toast when nothing on the device can take the call.
        assertEquals("Your device does not support this feature", ShadowToast.getTextOfLatestToast());
        pager.setCurrentItem(2);
        run(300);
        // Child fragments are read by index, so the T&C page has to be the third fragment the
        // pager has added.
        Fragment terms = aboutUs.getChildFragmentManager().getFragments().get(2);
        assertEquals("http://content.example/tnc.htm", shadowOf(find(terms.getView(), WebView.class)).getLastLoadedUrl());
    }

    /** The texts of every preference row, laid out or not. */
    static String rows(ListView rows) {
        StringBuilder out = new StringBuilder();
        // Passing null as the convertView makes the adapter build every row fresh, so rows that
        // are not laid out still give their texts.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) out.append(texts(rows.getAdapter().getView(i, null, rows)));
        return out.toString();
    }

    /** Taps the preference row with this title. */
    static void tap(ListView rows, String title) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            // String.valueOf turns a null title into "null" instead of throwing; items that are
            // not Preferences are skipped.
            if (row instanceof Preference && title.equals(String.valueOf(((Preference) row).getTitle()))) {
                rows.performItemClick(null, i, i);
                run(300);
                return;
            }
        }
        // Failing with an AssertionError names the missing title, instead of the test going on
        // without having clicked anything.
        throw new AssertionError("no row " + title);
    }
}
