/*
 * Gives each test a fresh story server, plus the helpers the app tests use to drive the app. JUnit
 * calls before() ahead of each test, which starts the server and publishes its address in the
 * "stories.server" system property. JUnit calls after() once the test ends, which stops the app's
 * Volley queue, clears the property and stops the server. The launch helpers build MainActivity
 * through Robolectric. waitFor pumps the main looper until results that Volley produces on its own
 * threads have been delivered.
 */
package com.welvavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvavia.stubserver.StoryServer;
import com.welvavia.app.utils.StoryApplication;
import com.welvavia.app.ui.activities.MainActivity;

import java.util.function.BooleanSupplier;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import app.ui.fragments.HomeFragment;

/** Starts the stand-in server for a test and points the app at it with the "stories.server" setting. */
public class ServerRule extends ExternalResource {

    /**
     * Public so that tests can script failures and read the recorded requests; it is null until
     * before() runs.
     */
    public StoryServer server;

    @Override
    protected void before() throws Throwable {
        server = StoryServer.start();
        // Set before any launch, so every app started in the test reads this server's address.
        System.setProperty("stories.server", server.url());
    }

    @Override
    protected void after() {
        // The queue is stopped first so its dispatcher threads send nothing once the server is
        // gone. The property is cleared next so a later test never sees this address.
        StoryApplication.getInstance().getRequestQueue().stop();
        System.clearProperty("stories.server");
        server.stop();
    }

    /** Starts the app as its launcher does. */
    public static MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welvavia.app");
        // setup() takes the activity through create, start, resume and visible, so its first
        // requests are already queued when this returns.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Starts the app as its launcher does and waits for the home screen. */
    public static MainActivity launchHome() {
        MainActivity activity = launch();
        waitHome(activity);
        return activity;
    }

    public static HomeFragment home(MainActivity activity) {
        // Returns null until MainActivity has added a fragment under this tag, for example while
        // the splash is shown.
        return (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_HOME_FRAGMENT");
    }

    /** Waits until the home screen is shown. */
    public static void waitHome(MainActivity activity) {
        // The view check matters because the fragment can be found by its tag before its view
        // exists.
        waitFor(() -> home(activity) != null && home(activity).getView() != null);
    }

    /** The app's preferences file. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("storyapp", Context.MODE_PRIVATE);
    }

    /** How many times the server received the request ("METHOD /path?query"). */
    public int count(String request) {
        int n = 0;
        // Only exact matches count, so "GET /a" does not count a recorded "GET /a?x=1".
        for (String r : server.requests()) {
            if (r.equals(request)) {
                n++;
            }
        }
        return n;
    }

    /** The texts of every TextView under the view. */
    public static List<String> texts(View view) {
        // Walks depth first, parent before children. Unlike the texts helper in StoryTest, it
        // keeps empty texts and hidden views.
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Runs the main looper, 100 ms of its clock at a time, until the condition holds (Volley answers on
     * its own threads).
     */
    public static void waitFor(BooleanSupplier condition) {
        // The 20 s deadline is measured in wall-clock time, not looper time.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Each pass moves the looper clock 100 ms, then sleeps 20 ms of real time so Volley
            // threads can post their answers. A condition met after 5 passes has moved the clock
            // 500 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure and is not swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
