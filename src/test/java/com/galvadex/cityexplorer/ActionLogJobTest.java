/*
 * Checks that opening a deal writes a row into the local action log, and that a later splash
 * launch hands the log to UserActionIntentService, which posts it to the test backend. Both tests
 * call viewDeal first, which leaves one logged view, and then uploadOnNextLaunch. log() opens a
 * new LogDao on the app database on each call, so every check reads the current rows. The
 * inherited backend field and the backend.url system property must name the same server, so a
 * restarted server needs both set.
 */
package com.galvadex.cityexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.galvadex.backend.BackendServer;
import com.galvadex.cex.database.LogDao;
import com.galvadex.cex.utils.UserActionIntentService;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ActionLogJobTest extends JobTestCase {

    /** Jobs 6 and 7: opening a deal logs rss_view; the next launch uploads it to users_action.php and the OK empties the log. */
    @Test
    public void viewedDealIsLoggedAndUploadedOnNextLaunch() {
        viewDeal();
        uploadOnNextLaunch();
        // The upload is awaited with waitFor, so row 0 is read only after the backend holds at
        // least one row.
        waitFor("the upload", () -> !backend.actions().isEmpty());
        JsonObject row = backend.actions().get(0);
        assertEquals("rss_view", row.get("action_cd").getAsString());
        assertEquals("P101", row.get("item_id").getAsString());
        // The user id is 0 because the deal was viewed without signing in; the member test in
        // EventsJobTest sees 1.
        assertEquals("0", row.get("user_id").getAsString());
        assertEquals("1", row.get("cnt").getAsString());
        // The log is emptied only after the server answers, so this is awaited apart from the
        // upload itself.
        waitFor("the log to be emptied", () -> !log().hasLogs());
    }

    /** Job 7 without a connection: the batch stays in the log and goes with the launch after. */
    @Test
    public void failedUploadIsSentAgain() throws Exception {
        viewDeal();
        // With the server stopped the upload fails; after a fixed 2 s run the row must still be in
        // the log.
        backend.stop();
        uploadOnNextLaunch();
        run(2000);
        assertTrue(log().hasLogs());

        // The restarted server's URL may differ, so the property the app reads is reset; otherwise
        // the second launch would still aim at the stopped server.
        backend = BackendServer.start();
        System.setProperty("backend.url", backend.url());
        uploadOnNextLaunch();
        // Exactly one row shows the kept batch went once, not twice, and the empty log shows it
        // was cleared only after this success.
        waitFor("the upload", () -> backend.actions().size() == 1 && !log().hasLogs());
        assertEquals("P101", backend.actions().get(0).get("item_id").getAsString());
    }

    private void viewDeal() {
        Activity_Base base = startApp(false);
        final ListView deals = (ListView) waitForScreen(base, "Home").getView().findViewById(R.id.main_view_deals_lv);
        waitFor("deals", () -> deals.getAdapter().getCount() > 0);
        // Clicking row 0 through its adapter view opens the deal's screen, which is what writes
        // the rss_view entry checked below.
        deals.performItemClick(deals.getAdapter().getView(0, null, deals), 0, 0);
        waitForScreen(base, "Instant Redemption");
        assertTrue(log().hasLogs());
    }

    /** Launches the splash and runs the service it starts. */
    private void uploadOnNextLaunch() {
        Robolectric.buildActivity(Activity_Splash.class).setup();
        // The splash may start other services first, so the queue is drained until the upload
        // service's intent turns up.
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !started.getComponent().getClassName().equals(UserActionIntentService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertFalse("the splash starts the upload", started == null);
        // Started services are only recorded, not run, so the service is built from the captured
        // intent and given one start by hand.
        Robolectric.buildService(UserActionIntentService.class, started).create().startCommand(0, 1);
    }

    private LogDao log() {
        return new LogDao(Activity_Base.getDatabase(app));
    }
}
