/*
 * Drives the search screen reached from Home's search icon in Robolectric and checks what a typed
 * term shows in the stories, series, characters and theme rows. It also checks where those rows
 * lead, how closing returns to Home, and that duplicate saved characters collapse to one row. Each
 * test opens the screen through openSearch, types into the field, and waits with idle before
 * reading the rows. Rows are read through count, which asks the adapter, and row, which returns a
 * row's texts only while it is visible. ServerRule supplies the launched Home activity and the
 * polling wait.
 */
package com.welvavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.welvavia.app.ServerRule.home;
import static com.welvavia.app.ServerRule.launchHome;
import static com.welvavia.app.ServerRule.texts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvavia.app.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.Hero;
import app.model.Story;
import app.ui.fragments.CharacterFragment;
import app.ui.fragments.SearchFragment;
import app.ui.fragments.SeriesFragment;
import app.ui.fragments.StoryDetailFragment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Built fresh for each test, and every wait in this class goes through its waitFor.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void typedWordShowsMatchingStoriesSeriesAndCharactersInAnyCase() {
        // openSearch hands back the activity, so search can take the search view from it at once.
        View screen = search(openSearch(launchHome()));
        EditText field = screen.findViewById(R.id.ed_search);

        // After a single letter, with no wait, the result title stays invisible and the stories
        // row reads as empty.
        field.append("L");
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.titleResult).getVisibility());
        assertTrue(row(screen, R.id.recyclerView_histoires).isEmpty());

        // The field now holds "LiLA", and after the 200 ms wait its mixed case must still match
        // "Lila".
        field.append("iLA");
        idle(200);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.titleResult).getVisibility());
        assertEquals(2, count(screen, R.id.recyclerView_histoires));
        assertTrue(row(screen, R.id.recyclerView_histoires).contains("Lila et la nuit étoilée"));
        assertEquals(1, count(screen, R.id.recyclerView_tout_nos_personnages));
        assertTrue(row(screen, R.id.recyclerView_tout_nos_personnages).contains("Lila"));
        // No series matches this term, so its row is hidden outright rather than shown empty.
        assertEquals(View.GONE, screen.findViewById(R.id.recyclerView_saga).getVisibility());

        // Unlike append, setText replaces the whole term.
        field.setText("PICO");
        idle(200);
        assertEquals(3, count(screen, R.id.recyclerView_saga));
        assertTrue(row(screen, R.id.recyclerView_saga).contains("Pico et Nina"));
        assertEquals(3, count(screen, R.id.recyclerView_histoires));
        assertEquals(View.GONE, screen.findViewById(R.id.constraintLayout4).getVisibility());

        // There is no wait after this term, so every row, the theme row included, must already be
        // hidden.
        field.setText("xyz");
        for (int list : new int[] {R.id.recyclerView_histoires, R.id.recyclerView_tout_nos_personnages,
                R.id.recyclerView_saga, R.id.recyclerView_random_thematique}) {
            assertEquals(View.GONE, screen.findViewById(list).getVisibility());
        }
    }

    @Test
    public void tagNamesFilterTheThemeRow() {
        View screen = search(openSearch(launchHome()));
        EditText field = screen.findViewById(R.id.ed_search);

        // An upper-case tag name fills the theme row: its title becomes the tag's display name,
        // and the row holds the one tagged story.
        field.setText("OURS");
        idle(200);
        assertEquals("Les ours", ((TextView) screen.findViewById(R.id.txt_random_thematique)).getText().toString());
        assertEquals(1, count(screen, R.id.recyclerView_random_thematique));
        assertTrue(row(screen, R.id.recyclerView_random_thematique).contains("Bruno et le pot de miel"));

        // "peur" is a tag of other stories: they show as stories, the theme row is filtered out.
        field.setText("peur");
        // The term is replaced before the wait, so only "peur" is parsed.
        idle(200);
        assertEquals(View.GONE, screen.findViewById(R.id.recyclerView_random_thematique).getVisibility());
        assertTrue(row(screen, R.id.recyclerView_histoires).contains("Lila et la nuit étoilée"));
    }

    @Test
    public void resultsOpenStoryDetailCharacterAndSeries() {
        // The activity is kept so back presses and the fragment stack stay reachable while screen
        // still points to the search view.
        MainActivity activity = openSearch(launchHome());
        View screen = search(activity);
        EditText field = screen.findViewById(R.id.ed_search);
        field.setText("lila");
        idle(200);

        // The story card opens the detail screen, which receives the story through its "product"
        // argument.
        Fragment detail = open(activity, screen, R.id.recyclerView_histoires, R.id.card_view);
        assertTrue(detail instanceof StoryDetailFragment);
        assertEquals("101", ((Story) detail.requireArguments().getParcelable("product")).slug);
        assertTrue(texts(detail.getView()).contains("Lila et la nuit étoilée"));
        // Back must return to the search results, because the next row is clicked through the same
        // screen view.
        activity.onBackPressed();
        idle(300);

        Fragment character = open(activity, screen, R.id.recyclerView_tout_nos_personnages, R.id.container_hero);
        assertTrue(character instanceof CharacterFragment);
        assertEquals("Lila", ((Hero) character.requireArguments().getParcelable("hero")).slug);
        assertTrue(texts(character.getView()).contains("Lila est une petite luciole curieuse qui éclaire le jardin chaque soir."));
        activity.onBackPressed();
        idle(300);

        // The series row is hidden for "lila", so a new term is typed before a series can be
        // opened.
        field.setText("pico");
        idle(200);
        Fragment series = open(activity, screen, R.id.recyclerView_saga, R.id.container);
        assertTrue(series instanceof SeriesFragment);
        assertTrue(texts(series.getView()).contains("Le grand départ"));
    }

    @Test
    public void closeReturnsHomeWithTheKeyboardHidden() {
        MainActivity activity = launchHome();
        home(activity).getView().findViewById(R.id.searchImageView).performClick();
        // Closed before its delayed term parse (300 ms) has run: the parse must then do nothing.
        ServerRule.waitFor(() -> search(activity) != null);
        View screen = search(activity);
        EditText field = screen.findViewById(R.id.ed_search);
        // A touch down and up at 5,5 inside the field must leave the shadow keyboard visible, so
        // the close can be shown to hide it.
        long now = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        field.setText("lila");

        // The close comes right after typing, before the delayed parse, and the 1000 ms wait lets
        // any pending work run.
        screen.findViewById(R.id.closeImageView).performClick();
        idle(1000);
        assertNull(search(activity));
        // Only Home is left in the fragment manager.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(home(activity).getView().isShown());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void charactersSavedTwiceUnderOneTrimmedNameShowOnce() {
        MainActivity activity = launchHome();
        // Characters are read from the "storyapp" preferences under "heroArry" as a JSON list of
        // Hero.
        SharedPreferences prefs = activity.getSharedPreferences("storyapp", Context.MODE_PRIVATE);
        List<Hero> heroes = new Gson().fromJson(prefs.getString("heroArry", ""), new TypeToken<List<Hero>>() {}.getType());
        // A round trip through Gson gives an independent copy, so padding its slug leaves the
        // first entry unchanged.
        Hero copy = new Gson().fromJson(new Gson().toJson(heroes.get(0)), Hero.class);
        copy.slug = " " + copy.slug + " ";
        heroes.add(copy);
        // commit writes synchronously, so the search opened next reads the list that includes the
        // duplicate.
        prefs.edit().putString("heroArry", new Gson().toJson(heroes)).commit();

        // The unpadded name is searched, and both entries must show as a single row.
        View screen = search(openSearch(activity));
        ((EditText) screen.findViewById(R.id.ed_search)).setText(heroes.get(0).slug);
        idle(200);
        assertEquals(1, count(screen, R.id.recyclerView_tout_nos_personnages));
    }

    /** Opens Search from Home's search icon and lets its delayed term parse run. */
    private static MainActivity openSearch(MainActivity activity) {
        home(activity).getView().findViewById(R.id.searchImageView).performClick();
        ServerRule.waitFor(() -> search(activity) != null);
        // 400 ms outlasts the 300 ms delayed term parse, so each test starts with that parse done.
        idle(400);
        return activity;
    }

    /**
     * Returns the most recently added fragment, or null when the manager holds none.
     */
    private static Fragment top(MainActivity activity) {
        List<Fragment> all = activity.getSupportFragmentManager().getFragments();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /**
     * Returns null unless the top fragment is the search screen, which lets waits poll for its
     * arrival and the close test check its absence.
     */
    private static View search(MainActivity activity) {
        Fragment top = top(activity);
        return top instanceof SearchFragment ? top.getView() : null;
    }

    /** Clicks the first result of a row and waits for the screen it opens. */
    private static Fragment open(MainActivity activity, View screen, int list, int item) {
        Fragment before = top(activity);
        RecyclerView rv = screen.findViewById(list);
        // Only adapter position 0 is clicked, so it must already be bound. The item id picks the
        // clickable part of that row.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(item).performClick();
        // Waits for a different top fragment whose view exists, then waits 500 ms more for it to
        // settle.
        ServerRule.waitFor(() -> top(activity) != before && top(activity).getView() != null);
        idle(500);
        return top(activity);
    }

    /**
     * Measured by the wall clock, not SystemClock: the condition turns true once ms real
     * milliseconds have passed.
     */
    private static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        ServerRule.waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * Gives the adapter's size, counted whether or not the row is visible.
     */
    private static int count(View screen, int list) {
        return ((RecyclerView) screen.findViewById(list)).getAdapter().getItemCount();
    }

    /**
     * A GONE or INVISIBLE row reads as an empty list, so items left in a hidden row never count as
     * shown.
     */
    private static List<String> row(View screen, int list) {
        View rv = screen.findViewById(list);
        return rv.getVisibility() == View.VISIBLE ? texts(rv) : new ArrayList<>();
    }

}
