/*
 * Robolectric tests that start Activity_Splash against the backend inherited from JobTestCase and
 * check where each start leads: the failure dialog, a deep-linked screen, stored location fixes,
 * the update dialog or Home. Each test first sets the state the splash reads, which is the
 * Appfirstrun flag through returning, the settings reply through serve, or the shadowed
 * LocationManager, and then builds the activity and waits for a dialog or a screen. Dialogs are
 * found through ShadowDialog's latest dialog, so failureDialog compares against the dialog found
 * before to tell a new one from a stale one.
 */
package com.galvadex.cityexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.galvadex.cex.utils.AppState;
import com.galvadex.cex.utils.LocationHelper;
import com.galvadex.cex.utils.LocationIntentService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.function.UnaryOperator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class SplashJobTest extends JobTestCase {

    /** Job 1's error paths: no connection, a code other than 100 and a reply that isn't JSON each end in the failure dialog. */
    @Test
    public void settingsFailuresOfferExitAndTryAgain() throws Exception {
        returning();
        // With the backend stopped, the settings request cannot connect, which is the first
        // failure case.
        backend.stop();
        ActivityController<Activity_Splash> splash = Robolectric.buildActivity(Activity_Splash.class).setup();
        // Passing null makes any dialog count as new, because no dialog was shown before this one.
        AlertDialog dialog = failureDialog(null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        assertTrue("Exit", splash.get().isFinishing());

        // The two other failure cases are a code of 201 and a bare JSON string where an object is
        // expected. Each reply replaces the whole settings object, and each run builds a fresh
        // splash.
        for (String reply : new String[] { "{\"code\": \"201\", \"msg\": \"Under maintenance\"}", "\"<html>Bad gateway</html>\"" }) {
            serve(settings -> JsonParser.parseString(reply));
            splash = Robolectric.buildActivity(Activity_Splash.class).setup();
            // The dialog from the previous round is passed in, so the wait cannot succeed on that
            // stale dialog.
            dialog = failureDialog(dialog);
        }

        // The identity operator restores the normal settings before the retry. Without this step,
        // Try again would fail once more.
        serve(settings -> settings);
        // The negative button is Try again. It is clicked on the last failing splash, which must
        // then reach Home by itself.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run(100);
        Activity_Base base = openBase(splash.get());
        waitForScreen(base, "Home");
    }

    /** Job 2: /o/<id>, /m/<id> and /p/<id> links open the outlet's store info, the merchant's outlets and the promotion. */
    @Test
    public void deepLinksOpenOutletMerchantAndPromotion() {
        returning();
        final Activity_Base outlet = openLink("https://api.example/o/O203");
        waitForScreen(outlet, "Store Info");
        assertEquals("Style Avenue Gurney", outlet.getSupportActionBar().getTitle());

        final Activity_Base merchant = openLink("https://api.example/m/M1");
        // The outlets load after the screen opens, so the test waits for one outlet of M1 before
        // it checks the full list.
        waitFor("merchant M1's outlets", () -> texts(waitForScreen(merchant, "Store Locators").getView()).contains("Kopi Corner Petaling Jaya"));
        String shown = texts(waitForScreen(merchant, "Store Locators").getView());
        // "Style Avenue" comes from outlet O203's title, so its absence shows that the list holds
        // only merchant M1's outlets.
        assertTrue(shown, shown.contains("Kopi Corner Bukit Bintang") && !shown.contains("Style Avenue"));

        final Activity_Base promo = openLink("https://api.example/p/P102");
        waitFor("promotion P102", () -> texts(waitForScreen(promo, "Detail").getView()).contains("Spa day at 30% off"));
    }

    /** Job 8: the splash stores the last and the live fix; Merchants takes a fix through LocationIntentService only when none is fresh. */
    @Test
    public void locationFixesAreSavedAndTakenWhenMissing() {
        returning();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager locations = shadowOf(manager);
        // Both providers are enabled, so a provider is found for either a fine or a coarse
        // accuracy request.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The last known network fix at latitude 3.1466 is what the splash can store before any
        // live fix arrives.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 3.1466, 101.7108));

        ActivityController<Activity_Splash> splash = Robolectric.buildActivity(Activity_Splash.class).setup();
        run(300);
        assertEquals(3.1466, LocationHelper.getLatitude(app), 1e-9);
        // This live GPS fix at longitude 101.6710 must replace the stored one. The check below
        // shows that the splash keeps listening after setup.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 3.1300, 101.6710));
        run(300);
        assertEquals(101.6710, LocationHelper.getLongitude(app), 1e-9);
        Activity_Base base = openBase(splash.get());
        splash.pause().stop().destroy();

        // Drawer row 2 is Merchants. The stored fix is fresh here, so the test expects no service
        // to start.
        openDrawerRow(base, 2);
        waitFor("the outlets near the fix", () -> lastRequest("genlocator.php") != null);
        // The request carries 3.13 from the live GPS fix, not 3.1466 from the last-known fix, so
        // the newer fix was the one saved.
        assertEquals("3.13", lastRequest("genlocator.php").params.get("lat"));
        assertEquals(null, shadowOf(app).getNextStartedService());

        // Clearing the "location" preferences removes the stored fix. Opening row 0 and then row 2
        // reopens Merchants so that it checks again.
        app.getSharedPreferences("location", Context.MODE_PRIVATE).edit().clear().commit();
        openDrawerRow(base, 0);
        openDrawerRow(base, 2);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the test creates the service by hand with
        // the recorded intent. The next network fix then reaches it.
        Robolectric.buildService(LocationIntentService.class, started).create();
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 5.4380, 100.3099));
        run(300);
        assertEquals(5.4380, LocationHelper.getLatitude(app), 1e-9);
        // The fix is not expired because fix() stamps it with the current time.
        assertFalse(LocationHelper.isLocationExpired(app));
    }

    /** Job 12: settings naming a newer version code open the update dialog on Home; a forced update's Exit closes the app. */
    @Test
    public void newerVersionAsksToUpdate() throws Exception {
        // Only "versions" is added; every other part of the settings reply is left as it was.
        serve(settings -> {
            JsonObject versions = new JsonObject();
            versions.addProperty("userVersion", "2");
            versions.addProperty("forceUpdate", true);
            settings.getAsJsonObject().add("versions", versions);
            return settings;
        });
        Activity_Base base = startApp(false);
        // The test checks both the dialog type and isShowing, so a dialog that was only built, or
        // a dialog of another kind, does not match.
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains(app.getString(R.string.home_version_chk_dlg)) && shown.contains("Go to Store"));
        // With forceUpdate set, the negative button must read Exit, and clicking it must finish
        // the base activity.
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run(100);
        assertTrue(base.isFinishing());
    }

    /** Leaving the splash while the settings still load, or a location client that cannot connect, still opens the app. */
    @Test
    public void splashGoesOnAfterAPauseOrWithoutLocation() {
        returning();
        ActivityController<Activity_Splash> splash;
        // The splash is built, run and paused while the test holds the monitor on backend. The
        // lock is released only after the pause.
        synchronized (backend) {
            splash = Robolectric.buildActivity(Activity_Splash.class).setup();
            run(100);
            splash.pause();
        }
        // The test waits for loadState to reach 1 before resuming, so the resume meets settings
        // that finished loading while the splash was paused.
        waitFor("the settings", () -> AppState.loadState == 1);
        splash.resume();
        openBase(splash.get());

        // Only create runs at first, so the location service can be removed before start.
        // getSystemService then gives null on this context, and the GoogleApiClient stub answers
        // that case with onConnectionFailed.
        splash = Robolectric.buildActivity(Activity_Splash.class).create();
        ((ShadowContextImpl) Shadow.extract(splash.get().getBaseContext())).removeSystemService(Context.LOCATION_SERVICE);
        openBase(splash.start().resume().visible().get());
    }

    /**
     * Writing Appfirstrun as false keeps the splash from treating the run as a first start. commit
     * writes the value at once, before the activity reads it.
     */
    private void returning() {
        app.getSharedPreferences("com.galvadex.cex", Context.MODE_PRIVATE).edit().putBoolean("Appfirstrun", false).commit();
    }

    private Activity_Base openLink(String link) {
        // An ACTION_VIEW intent with the link as its data is how a tapped link reaches the splash.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return openBase(Robolectric.buildActivity(Activity_Splash.class, view).setup().get());
    }

    /** Restarts the backend with its settings reply changed. */
    private void serve(UnaryOperator<JsonElement> settings) throws Exception {
        JsonObject data = data();
        // The operator gets the current "settings" element and returns its replacement. It may
        // change the element in place or return a new one.
        data.add("settings", settings.apply(data.get("settings")));
        serve(data);
    }

    private static AlertDialog failureDialog(final Dialog previous) {
        // The comparison is by identity against previous. It needs both a new dialog and a
        // non-null one, because the latest dialog can still be the old one for a while.
        waitFor("the failure dialog", () -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String shown = texts(dialog.getWindow().getDecorView());
        // The dialog must be showing and carry the failure text together with the Try again
        // button.
        assertTrue(shown, dialog.isShowing() && shown.contains("Server Connection Fail") && shown.contains("Try again"));
        return dialog;
    }



    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so any freshness
        // check sees the fix as new.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
