/*
 * Checks the app's start against the server: the splash, the content download and how it is kept
 * in preferences, the one-day refresh, and how failures end the start. Each test gets a fresh
 * server from the rule. MainActivity's static lists and the preferences outlive a launch within
 * one test, so tests that launch twice empty the lists with clearLists and compare rule.count
 * totals. The get and post helpers talk to the server directly, bypassing the app, to read
 * expected answers or set server state.
 */
package com.welvavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.welvavia.app.ServerRule.launch;
import static com.welvavia.app.ServerRule.waitHome;
import static com.welvavia.app.ServerRule.prefs;
import static com.welvavia.app.ServerRule.home;
import static com.welvavia.app.ServerRule.texts;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;


import com.welvavia.app.ui.activities.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import app.model.Hero;
import app.model.Story;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void firstStartShowsSplashThenHome() throws Exception {
        MainActivity activity = launch();

        // The search icon turning visible marks the splash as filled in. Home comes later, so the
        // splash texts are checked before waitHome.
        ServerRule.waitFor(() -> activity.searchImageView.getVisibility() == View.VISIBLE);
        assertEquals("À LA UNE", text(activity, R.id.categoryView));
        assertEquals("Capitaine Sardine et la carte perdue", text(activity, R.id.titleView));
        assertTrue(text(activity, R.id.descriptionView).startsWith("Le vent a emporté la carte"));
        assertNotNull(activity.coverImageView.getDrawable());
        waitHome(activity);

        SharedPreferences prefs = prefs();
        assertEquals("4.99", prefs.getString("price_subscription_product", ""));
        // The stored content must equal the server's raw body exactly; the body is fetched
        // directly here for comparison.
        assertEquals(get("/wp-json/sdr/v1/genres"), prefs.getString("key_json_data1", ""));
        assertEquals("Capitaine Sardine et la carte perdue", MainActivity.highlightStories.get(0).category);
        // slugs sorts and drops duplicates, so these checks ignore list order.
        assertEquals("[301, 302, 303]", slugs(MainActivity.seriesStories));
        assertEquals("[102]", slugs(MainActivity.storiesToRead));
        assertEquals("[102, 201, 303, 401, 402]", slugs(MainActivity.newStories));
        assertEquals("[101, 102, 103, 201, 202, 301, 401, 402, 403]", slugs(MainActivity.selectionStories));
        assertEquals("[Bruno, Capitaine Sardine, Inès, Lila, Zéphyr]", heroNames(MainActivity.heroes));
        assertEquals(1, MainActivity.themes.size());
        // The random theme's title must differ from the one highlighted theme.
        assertNotEquals(MainActivity.randomThemeTitle, MainActivity.themes.get(0).genre);
        assertEquals(10, MainActivity.terms.size());
        assertEquals(3, MainActivity.rootTerms.size());
        assertFalse(MainActivity.randomThemeStories.isEmpty());
        assertTrue(prefs.getString("heroArry", "").contains("Zéphyr"));
        assertTrue(prefs.getString("seriesarry", "").contains("Le retour au village"));
        assertTrue(prefs.getString("theme", "").contains(MainActivity.themes.get(0).genre));
        assertTrue(prefs.getString("search", "").contains("Les ours"));

        List<String> screen = texts(activity.findViewById(R.id.main_frame));
        assertTrue(screen.contains("Les séries"));
        assertTrue(screen.contains("Pico et Nina"));
        assertTrue(screen.contains("Zéphyr et la montagne de glace"));
    }

    @Test
    public void laterStartLoadsSavedListsWithoutContentRequest() {
        // The first start downloads the content and records its time. The values kept below are
        // what the second start must reuse.
        waitHome(launch());
        List<Story> series = MainActivity.seriesStories;
        String stamp = prefs().getString("timestamp_json_download", "");
        int genres = rule.count("GET /wp-json/sdr/v1/genres");
        // Emptying the lists forces the second start to refill them from preferences.
        clearLists();

        MainActivity activity = launch();
        ServerRule.waitFor(() -> activity.titleView.getText().length() > 0);
        // Checked while the splash title is already shown, which proves the splash still comes
        // before home on a later start.
        assertNull(home(activity));
        waitHome(activity);

        // No new genres request is made because the content is younger than a day.
        assertEquals(genres, rule.count("GET /wp-json/sdr/v1/genres"));
        // The splash is requested on every start, so two launches give two requests.
        assertEquals(2, rule.count("GET /wp-json/sdr/v1/splashscreen"));
        assertEquals(stamp, prefs().getString("timestamp_json_download", ""));
        assertEquals(slugs(series), slugs(MainActivity.seriesStories));
        assertEquals("[Bruno, Capitaine Sardine, Inès, Lila, Zéphyr]", heroNames(MainActivity.heroes));
        assertTrue(texts(activity.findViewById(R.id.main_frame)).contains("Les séries"));
    }

    @Test
    public void contentOlderThanADayIsFetchedAndParsedAgain() {
        waitHome(launch());
        // The stamp is kept in seconds. Subtracting 86401 s, one day and one second, makes the
        // content stale.
        long dayAndASecondAgo = System.currentTimeMillis() / 1000 - 86401;
        prefs().edit().putString("timestamp_json_download", String.valueOf(dayAndASecondAgo)).commit();
        clearLists();

        MainActivity activity = launch();
        waitHome(activity);

        assertEquals(2, rule.count("GET /wp-json/sdr/v1/genres"));
        long stamp = Long.parseLong(prefs().getString("timestamp_json_download", ""));
        // The new stamp must be recent: old + 86000 is now - 401, so it must lie within about 400
        // s of now.
        assertTrue(stamp > dayAndASecondAgo + 86000);
        assertEquals("[301, 302, 303]", slugs(MainActivity.seriesStories));
        assertEquals("[Bruno, Capitaine Sardine, Inès, Lila, Zéphyr]", heroNames(MainActivity.heroes));
        assertEquals(1, MainActivity.highlightStories.size());
    }

    @Test
    public void storedContentWithoutHighlightedThemesIsParsedWithoutCrash() {
        waitHome(launch());
        String genres = prefs().getString("key_json_data1", "");
        // Turning every "is_highlight" flag to "0" leaves the stored content with no highlighted
        // theme; the saved random-theme list is emptied as well.
        prefs().edit().putString("key_json_data1", genres.replace("\"is_highlight\":\"1\"", "\"is_highlight\":\"0\""))
                .putString("randomthemaArrys", "").commit();
        clearLists();
        // terms is reset so the wait below passes only after this start has parsed the stored
        // content.
        MainActivity.terms = new ArrayList<>();

        launch();
        ServerRule.waitFor(() -> !MainActivity.terms.isEmpty());
        // A further second of looper time lets any later posted work run, which is where a crash
        // would appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(MainActivity.themes.isEmpty());
        // ShadowProcess records whether the app killed its own process; here it must not have.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void unreachableServerShowsTheErrorView() {
        // Set after before(), so it replaces the server's address for this test; after() still
        // clears it. The test expects no answer from this address.
        System.setProperty("stories.server", "http://127.0.0.1:1");
        MainActivity activity = launch();

        ServerRule.waitFor(() -> activity.errorView.getVisibility() == View.VISIBLE);
        // An empty splash title and no home fragment show that the start stopped at the error.
        assertEquals("", text(activity, R.id.titleView));
        assertNull(home(activity));
    }

    @Test
    public void serverErrorsStopTheStartWithoutCrash() {
        // The price answers an error: the error view shows.
        rule.server.failPath("/wp-json/wc/v3/products", 500);
        MainActivity first = launch();
        ServerRule.waitFor(() -> first.errorView.getVisibility() == View.VISIBLE);
        // Genres are requested only after the price answers, so this count stays 0.
        assertEquals(0, rule.count("GET /wp-json/sdr/v1/genres"));

        // The content answers an error: onServerError shows the error view, no splash is asked for.
        rule.server.clearFailures();
        rule.server.failPath("/wp-json/sdr/v1/genres", 503);
        MainActivity second = launch();
        ServerRule.waitFor(() -> second.errorView.getVisibility() == View.VISIBLE);
        // Counts add up over the three launches in this test, so 0 here means neither launch so
        // far asked for the splash.
        assertEquals(0, rule.count("GET /wp-json/sdr/v1/splashscreen"));

        // The splash answers an error: the content is stored, the splash stays empty and home never shows.
        rule.server.clearFailures();
        rule.server.failPath("/wp-json/sdr/v1/splashscreen", 500);
        MainActivity third = launch();
        // A count of 1 is this third launch's own request, since the first two made none.
        ServerRule.waitFor(() -> rule.count("GET /wp-json/sdr/v1/splashscreen") == 1);
        ServerRule.waitFor(() -> prefs().getString("key_json_data1", "").length() > 0);
        long settled = System.currentTimeMillis() + 1500;
        // Waits about 1.5 s of wall time with the looper running. Each pass adds 100 ms of looper
        // time per at least 20 ms of sleep, so up to about 7.5 s of looper time passes, enough for
        // a late home or error view to appear.
        ServerRule.waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals("", text(third, R.id.titleView));
        assertNull(home(third));
        // The splash failure neither shows the error view nor moves on to home.
        assertEquals(View.GONE, third.errorView.getVisibility());
    }

    @Test
    public void signedInUserLikesAreFetchedAndStored() throws Exception {
        // The like is stored on the server first; the start must bring it back from the server's state.
        assertEquals(200, post("/wp-json/sdr/v1/genre/like", "user_id=7&genre_id=101&like=198"));
        // The app reads these two keys as a signed-in user with id 7.
        prefs().edit().putBoolean("is_login", true).putString("userId", "7").commit();

        MainActivity activity = launch();
        // contains() becomes true as soon as the app has stored the fetched likes, whatever their
        // value.
        ServerRule.waitFor(() -> prefs().contains("progression_user"));

        // Both 201 and the just-posted 101 must come back, in this order.
        assertEquals("[\"201\",\"101\"]", prefs().getString("progression_user", ""));
        assertTrue(rule.count("GET /wp-json/sdr/v1/genre/progress/u/7") > 0);
        waitHome(activity);
    }

    /** Empties the lists that a start fills, so that the next start must fill them again. */
    private static void clearLists() {
        // New lists are assigned instead of calling clear(), so references the test still holds,
        // such as series in the later-start test, keep their contents.
        MainActivity.seriesStories = new ArrayList<>();
        MainActivity.heroes = new ArrayList<>();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String slugs(List<Story> stories) {
        // A TreeSet sorts and drops duplicates, so stories from several rows compare as one sorted
        // set.
        TreeSet<String> out = new TreeSet<>();
        for (Story s : stories) {
            out.add(s.slug);
        }
        return out.toString();
    }

    private static String heroNames(List<Hero> heroes) {
        TreeSet<String> out = new TreeSet<>();
        for (Hero h : heroes) {
            // Heroes are keyed by slug, which these assertions compare with the hero names.
            out.add(h.slug);
        }
        return out.toString();
    }

    private String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(rule.server.url() + path).openConnection();
        // The body is decoded as UTF-8 so its accented letters compare equal to the stored string.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private int post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(rule.server.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Only the status code is read; the response body is left unread.
        return c.getResponseCode();
    }
}
