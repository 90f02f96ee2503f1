/*
 * Drives the app's push handling under Robolectric by building and starting the messaging and
 * instance-ID services directly. It then checks topic subscriptions, the stored token, the posted
 * notifications, and the dialog shown when a notification's saved intent relaunches the splash
 * activity. The push helper turns alternating key/value strings into one Intent for the messaging
 * service, and waitForNotification reads back the first notification the shadow
 * NotificationManager holds. Before replaying a tap, each test writes "Appfirstrun" as false so
 * the splash activity starts with that flag already set.
 */
package com.galvadex.cityexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.galvadex.backend.BackendServer;
import com.galvadex.cex.utils.CustomFirebaseInstanceIDService;
import com.galvadex.cex.utils.CustomFirebaseMessagingService;
import com.galvadex.cex.utils.SettingsStore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PushJobTest extends JobTestCase {

    /** Android has no image content handlers: URL.getContent() of an image hands back its stream. */
    @BeforeClass
    public static void imagesComeAsStreams() {
        // The factory returns null for every non-image MIME type, which leaves those to the JDK's
        // default handlers, and gives image types a handler that returns the connection's raw
        // InputStream; the JDK accepts this factory only once per JVM and throws an Error on a
        // second call.
        java.net.URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new java.net.ContentHandler() {
            @Override
            public Object getContent(java.net.URLConnection connection) throws java.io.IOException {
                return connection.getInputStream();
            }
        });
    }

    /** Job 3: the first launch leaves the old topics for GlobalAndroid; a refreshed token goes with the next settings request. */
    @Test
    public void topicIsJoinedAndRefreshedTokenReachesTheServer() {
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // Clearing first makes the comparison exact: Global and GlobalUAT are subscribed, and
        // after launch the set must be only GlobalAndroid, so launching has to drop both old
        // topics as well as join the new one.
        messaging.getSubscribedTopics().clear();
        messaging.subscribeToTopic("Global");
        messaging.subscribeToTopic("GlobalUAT");
        startApp(false);
        assertEquals(new HashSet<String>(Arrays.asList("GlobalAndroid")), messaging.getSubscribedTopics());
        assertEquals("GlobalAndroid", SettingsStore.getPushChannel(app));

        final String token = FirebaseInstanceId.getInstance().getToken();
        // Starting the instance-ID service with flags 0 and start id 1 runs its token handling
        // once; the wait below passes only when the store holds the same token read just above.
        Robolectric.buildService(CustomFirebaseInstanceIDService.class, new Intent()).create().startCommand(0, 1);
        waitFor("the token to be saved", () -> token.equals(SettingsStore.getPushToken(app)));
        // This second launch is the one expected to send app_settings.php; the loop keeps the last
        // matching request, so an earlier launch's request is overwritten, and if none matched,
        // settings stays null and the next assertion throws NullPointerException.
        startApp(false);
        BackendServer.Request settings = null;
        for (BackendServer.Request request : backend.requests()) {
            if (request.path.endsWith("app_settings.php")) settings = request;
        }
        assertEquals(token, settings.params.get("token_id"));
    }

    /** Jobs 4 and 5: a deal's push becomes a notification; its tap opens the push dialog, whose Show opens the deal. */
    @Test
    public void pushNotificationTapShowsTheDeal() {
        // Arguments alternate key then value: a title, a body, item id P101, feed rw_PVC and an
        // image URL served by the test backend.
        push("title", "Kopi for two", "body", "Two kopi and two kaya toast for RM 5.", "i", "P101", "f", "rw_PVC",
                "img_url", backend.url() + "/img/P101.png");
        Notification notification = waitForNotification();
        assertEquals("Kopi for two", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Two kopi and two kaya toast for RM 5.", notification.extras.getString(Notification.EXTRA_TEXT));
        // Index 0 means the image download is the first request the backend saw in this test.
        assertTrue(backend.requests().get(0).path.endsWith("/img/P101.png"));

        // The saved intent is the one wrapped inside the notification's PendingIntent, so the tap
        // can be replayed as a launch intent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // commit writes synchronously, so the flag is stored before the splash activity is built.
        app.getSharedPreferences("com.galvadex.cex", Context.MODE_PRIVATE).edit().putBoolean("Appfirstrun", false).commit();
        Activity_Base base = openBase(Robolectric.buildActivity(Activity_Splash.class, tap).setup().get());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown, dialog.isShowing() && shown.contains("Kopi for two") && shown.contains("Dismiss"));
        // For a push that carries an item, this button both closes the dialog and leads on to the
        // Detail screen awaited below.
        dialog.findViewById(R.id.push_dialog_btn2).performClick();
        assertTrue(!dialog.isShowing());
        final Activity_Base b = base;
        waitFor("the deal", () -> texts(waitForScreen(b, "Detail").getView()).contains("Two kopi and two kaya toast"));
    }

    /** Job 4 and 5's other branches: a push without a title posts nothing; one without an item gets a single Ok. */
    @Test
    public void untitledPushIsDroppedAndPlainPushOnlyOffersOk() {
        // This push has no title key; the count of one at the check below shows it posted nothing
        // and only the titled push did.
        push("body", "No title here");
        push("title", "Members' night", "body", "Double points tonight.");
        Notification notification = waitForNotification();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        app.getSharedPreferences("com.galvadex.cex", Context.MODE_PRIVATE).edit().putBoolean("Appfirstrun", false).commit();
        Activity_Base base = openBase(Robolectric.buildActivity(Activity_Splash.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Double points tonight."));
        // Without an item id the first button is hidden, so the dialog offers only the Ok button
        // clicked next.
        assertEquals(View.GONE, dialog.findViewById(R.id.push_dialog_btn1).getVisibility());
        dialog.findViewById(R.id.push_dialog_btn2).performClick();
        assertTrue(!dialog.isShowing());
        waitForScreen(base, "Home");
    }

    /** Delivers one data message, as the push service does. */
    private static void push(String... data) {
        Intent message = new Intent().putExtra("from", "/topics/GlobalAndroid");
        // Data is read in pairs, so an odd number of arguments throws
        // ArrayIndexOutOfBoundsException on data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        Robolectric.buildService(CustomFirebaseMessagingService.class, message).create().startCommand(0, 1);
        run(300);
    }

    private Notification waitForNotification() {
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("a notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        return shadowOf(manager).getAllNotifications().get(0);
    }
}
