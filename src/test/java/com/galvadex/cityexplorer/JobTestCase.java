/*
 * Base for the job tests: each test gets a fresh BackendServer whose URL is published in the
 * backend.url system property, and location permissions granted. After the test the server stops,
 * the property is cleared and static database fields are nulled by reflection. Helpers step the
 * main Looper in 100 ms slices with short real sleeps so background tasks on real threads can
 * finish, and waitFor polls conditions over that stepping. Other helpers start the app from
 * Activity_Splash, sign in, drive the drawer, search and form views, and read visible text out of
 * view trees for assertions.
 */
package com.galvadex.cityexplorer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvadex.backend.BackendServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs run as a user runs them: from Activity_Splash, against the backend replacement in
 * stubs/server, with AsyncTasks on real threads while the main looper is stepped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestCase {
    /**
     * The running server; serve replaces it, so helpers and lambdas read this field each time
     * rather than holding on to the first instance.
     */
    protected BackendServer backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        // The server starts before the property is set, so the app always reads the URL of a
        // running server.
        backend = BackendServer.start();
        System.setProperty("backend.url", backend.url());
        app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before any activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
        // Clearing the property keeps a stale URL, or one a test changed, from leaking into the
        // next test.
        System.clearProperty("backend.url");
        // the next test of this class gets a fresh database in its own data folder
        com.galvadex.cex.database.DatabaseManager.close();
        // Each name is tried on both classes; set(null, null) only works on static fields, and a
        // field a class lacks is skipped.
        for (Class<?> owner : new Class<?>[] { Activity_Base.class, com.galvadex.cex.database.DatabaseManager.class }) {
            for (String name : new String[] { "database", "helper" }) {
                try {
                    java.lang.reflect.Field field = owner.getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(null, null);
                } catch (NoSuchFieldException e) {
                    // Activity_Base holds no helper
                }
            }
        }
    }

    /** The backend replacement's data.json, to change and serve. */
    protected static JsonObject data() throws Exception {
        // The file is read relative to the working directory and parsed anew on each call, so a
        // caller can change the returned object without touching the file.
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/com/galvadex/backend/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Restarts the backend replacement with this data. */
    protected void serve(JsonObject data) throws Exception {
        // The edited data goes to a temp file that is removed when the JVM exits, and the server
        // is restarted on it.
        Path file = Files.createTempFile("data", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        // The old server stops before the new one starts, and the property is then updated so
        // later requests reach the new URL.
        backend.stop();
        backend = BackendServer.start(file);
        System.setProperty("backend.url", backend.url());
    }

    /** Restarts the backend replacement with its settings listing Singapore before Malaysia. */
    protected void serveMalaysiaSecond() throws Exception {
        JsonObject data = data();
        com.google.gson.JsonArray countries = data.getAsJsonObject("settings").getAsJsonArray("countries");
        // remove(0) followed by add moves the first country to the end; with two entries that
        // swaps their order.
        countries.add(countries.remove(0));
        serve(data);
    }

    /** Lets background tasks run in real time while the main looper's clock moves on. */
    protected static void run(long millis) {
        // Each slice sleeps 20 ms of real time, then moves the looper clock 100 ms; run(500) is
        // five slices, about 100 ms real and 500 ms looper time. A length that is not a multiple
        // of 100 rounds up, so run(150) takes two slices.
        for (long t = 0; t < millis; t += 100) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs until the condition holds, for at most 20 seconds of real time. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        try {
            // Up to 400 tries, each sleeping 30 ms and running one 20 ms slice, give about 20
            // seconds. The final check runs after the loop so a timeout fails with "waited for"
            // and the name.
            for (int i = 0; i < 400 && !condition.call(); i++) {
                Thread.sleep(30);
                run(100);
            }
            assertTrue("waited for " + what, condition.call());
        } catch (Exception e) {
            // Only exceptions thrown by the condition or a sleep are wrapped here; the
            // AssertionError from assertTrue is an Error and passes through unchanged.
            throw new AssertionError(what, e);
        }
    }

    /** Starts the app from the splash, as a first run or a returning one, and opens Activity_Base. */
    protected Activity_Base startApp(boolean firstRun) {
        // commit writes the flag synchronously, so it is stored before the splash starts and reads
        // it.
        app.getSharedPreferences("com.galvadex.cex", Context.MODE_PRIVATE).edit().putBoolean("Appfirstrun", firstRun).commit();
        // setup takes the splash through create, start and resume.
        return openBase(Robolectric.buildActivity(Activity_Splash.class).setup().get());
    }

    /** Waits for the splash to start its next screen and opens it. */
    protected Activity_Base openBase(Activity_Splash splash) {
        final Activity_Splash s = splash;
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first one found is kept in
        // next[0] and the short-circuit stops later polls from asking again.
        waitFor("the splash to open Activity_Base", () -> next[0] != null || (next[0] = shadowOf(s).getNextStartedActivity()) != null);
        Activity_Base base = Robolectric.buildActivity(Activity_Base.class, next[0]).setup().get();
        // Five looper slices let Activity_Base show its first screen before the caller looks at
        // it.
        run(500);
        return base;
    }

    /** The last request the backend took whose path ends with this name, or null. */
    protected BackendServer.Request lastRequest(String path) {
        // The whole list is scanned and the last match kept, so repeated calls to one endpoint
        // yield the latest; null when none matched.
        BackendServer.Request found = null;
        for (BackendServer.Request request : backend.requests()) {
            if (request.path.endsWith(path)) found = request;
        }
        return found;
    }

    /** Opens a drawer row as the user taps it (the drawer's header is list row 0, the account -1). */
    protected static void openDrawerRow(Activity_Base base, int row) {
        ListView drawer = (ListView) base.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The drawer's list puts its header at position 0, so row n is clicked at position n + 1;
        // row -1 becomes position 0.
        drawer.performItemClick(null, row + 1, row + 1);
        run(500);
    }

    /** Types a query into the toolbar's search field and submits it. */
    protected static void search(Activity_Base base, String query) {
        // setQuery with submit set to true both fills the field and submits it, as the keyboard's
        // search key would.
        Toolbar toolbar = (Toolbar) base.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_action_search).getActionView()).setQuery(query, true);
        run(500);
    }

    protected static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The first view of this type under a view, itself included. */
    protected static <T> T find(View view, Class<T> type) {
        // Search is depth-first with the parent checked before its children, so the first match in
        // layout order wins.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Installs an app whose activity takes this action on a data scheme or a MIME type. */
    protected static void install(String name, String action, String scheme, String type) throws Exception {
        // The package and activity names are built from the given name, so each name installs its
        // own app.
        ComponentName activity = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT is required for the filter to match implicit intents passed to
        // startActivity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        // The activity is added before its filter, since a filter can only be attached to an
        // activity the package manager knows.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** The screen shown in the container. */
    protected static Fragment screen(Activity_Base base) {
        return base.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits until the screen with this tag is shown and visible. */
    protected static Fragment waitForScreen(final Activity_Base base, final String tag) {
        // A fragment can be added under its tag yet hidden, so the wait needs it both found and
        // visible.
        waitFor("screen " + tag, () -> {
            Fragment f = base.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.isVisible();
        });
        // The fragment is looked up again after the wait, because the lambda's result is only a
        // boolean.
        Fragment f = base.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(f);
        return f;
    }

    /** Signs the member in through the login screen, as the app's first run offers it. */
    protected Activity_Base signIn() {
        // A first run opens on the login screen, where the card-number form is used.
        Activity_Base base = startApp(true);
        Fragment login = waitForScreen(base, "User Login");
        View view = login.getView();
        view.findViewById(R.id.rdCardNo).performClick();
        ((EditText) view.findViewById(R.id.fragment_login_card)).setText("6000100010001");
        ((EditText) view.findViewById(R.id.fragment_login_pass)).setText("secret1");
        view.findViewById(R.id.fragment_login_submit).performClick();
        // Sign-in is judged by LoginDao finding a stored user rather than by a screen, and
        // run(1000) then lets the following screen settle.
        waitFor("the member to be signed in", () -> new com.galvadex.cex.database.LoginDao(Activity_Base.getDatabase(app)).hasUser());
        run(1000);
        return base;
    }

    /** The visible texts under a view, one a line; an adapter view not laid out yet shows its rows. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // An invisible or gone view is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            collect(group.getChildAt(i), out);
        }
        // Only when an adapter view has no children yet are its rows built fresh through getView
        // with no view to reuse, then read the same way, so a list that has not been laid out
        // still shows its rows.
        if (view instanceof AdapterView && group.getChildCount() == 0) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                collect(adapter.getView(i, null, group), out);
            }
        }
    }
}
