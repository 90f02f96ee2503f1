/*
 * Startup tests on JobTestCase. A returning user reaches Home with deals after the settings load,
 * and a first run goes through the inherited signIn helper.
 */
package com.galvadex.cityexplorer;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupJobTest extends JobTestCase {

    /** Job 1: the settings load, and a returning user lands on Home filled with the rw_PVC deals. */
    @Test
    public void returningUserLandsOnHomeWithDeals() {
        final Activity_Base base = startApp(false);
        waitForScreen(base, "Home");
        waitFor("deals", () -> texts(screen(base).getView()).contains("Kopi for two"));
        // The first recorded request must be app_settings.php, so the settings load before any
        // other call.
        assertTrue(backend.requests().get(0).path.endsWith("app_settings.php"));
    }

    /** Job 15 from the first run: the login screen opens and the member signs in by card. */
    @Test
    public void firstRunSignsInByCard() {
        signIn();
    }
}
