/*
 * The start command (README): starts the stand-in backend, launches Activity_Splash under
 * Robolectric pointed at it, lets the settings load and Activity_Base open its first screen, and
 * prints what that screen shows, with a screenshot where Robolectric's native graphics can draw
 * one. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.galvadex.backend;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galvadex.cityexplorer.Activity_Base;
import com.galvadex.cityexplorer.Activity_Splash;
import com.galvadex.cityexplorer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the backend and points the app at it through the backend.url system property. Waits for
 * the splash to start an activity, then builds Activity_Base from that intent and prints its first
 * screen. The finally block stops the backend and clears the property even when an assertion
 * fails.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start();
        System.setProperty("backend.url", backend.url());
        try {
            Application app = RuntimeEnvironment.getApplication();
            // a returning user who allowed location: a first run opens the login screen (with Skip) instead of Home
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            app.getSharedPreferences("com.galvadex.cex", Context.MODE_PRIVATE).edit().putBoolean("Appfirstrun", false).commit();

            Activity_Splash splash = Robolectric.buildActivity(Activity_Splash.class).setup().get();
            Intent next = null;
            for (int i = 0; i < 60 && next == null; i++) {
                run(1000);
                next = shadowOf(splash).getNextStartedActivity();
            }
            assertNotNull("The splash opened no screen. The backend served: " + served(backend), next);

            Activity_Base base = Robolectric.buildActivity(Activity_Base.class, next).setup().get();
            for (int i = 0; i < 40 && !served(backend).contains("genrss_ts.php"); i++) {
                run(500);
            }
            run(3000);

            Fragment screen = base.getSupportFragmentManager().findFragmentById(R.id.container);
            StringBuilder shown = new StringBuilder();
            print(base.getWindow().getDecorView(), shown);
            System.out.println("\nBackend stand-in at " + backend.url() + " served: " + served(backend));
            String name = screen == null ? "none" : screen.getTag() + " (" + screen.getClass().getSimpleName() + ")";
            System.out.println("First screen: " + name + ", showing:\n" + shown);
            System.out.println("Screenshot: " + screenshot(base.getWindow().getDecorView(), new File("target/start/first-screen.png")) + "\n");
        } finally {
            backend.stop();
            System.clearProperty("backend.url");
        }
    }

    // background tasks run in real time while the main looper's clock moves on
    private static void run(long millis) throws InterruptedException {
        // Each 100 ms of looper time costs 20 ms of real sleep, so run(1000) takes ten steps and
        // about 200 ms of wall time.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static String served(BackendServer backend) {
        StringBuilder paths = new StringBuilder();
        for (BackendServer.Request request : backend.requests()) {
            if (!request.path.startsWith("/img/")) paths.append(paths.length() > 0 ? ", " : "").append(request.path);
        }
        return paths.toString();
    }

    // the visible texts, in layout order; an adapter view not laid out yet shows its adapter's rows
    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            print(group.getChildAt(i), out);
        }
        if (view instanceof AdapterView && group.getChildCount() == 0) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                print(adapter.getView(i, null, group), out);
            }
        }
    }

    private static String screenshot(View view, File file) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file.getAbsolutePath();
        } catch (Throwable e) {
            return "skipped (" + e + ")";
        }
    }
}
