/*
 * Rebuilds MainActivity's static story, book, hero and character lists from JSON kept in
 * preferences, then swaps in the home fragment after a delay. loadSavedData writes every list
 * before it filters the two book lists. getSortedSeries reads seriesStories, so it sees the stored
 * series only after that load has run. The deduplication here depends on how Story, Book and Hero
 * define equality and hashing.
 */
package app.content;

import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvavia.app.ui.activities.MainActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.model.Book;
import app.model.CharacterInfo;
import app.model.Hero;
import app.model.Story;
import app.prefs.AppUtils;

/**
 * Loads the saved lists from preferences into the main activity
 */
public class StartupActivity extends MainActivity {

    /**
     * HashSet removes duplicates through Story.equals and hashCode, so it keys on slug. The
     * remaining stories are sorted by sortKey and returned as a fixed-size list backed by the
     * array, so add and remove throw UnsupportedOperationException.
     */
    public List<Story> getSortedSeries() {
        Set<Story> uniqueSet = new HashSet<>(MainActivity.seriesStories);
        List<Story> seriesList = new ArrayList<>(uniqueSet);

        Story[] seriesArray = new Story[seriesList.size()];
        seriesArray = seriesList.toArray(seriesArray);

        // The sort uses plain String order, not numeric order: sortKey 10 comes before 9, and a
        // null sortKey throws NullPointerException. Ties keep whatever order the HashSet produced.
        Arrays.sort(seriesArray, new Comparator() {

            @Override
            public int compare(Object arg0, Object arg1) {
                Story item1 = (Story) arg0;
                Story item2 = (Story) arg1;

                int sortOrder = item1.sortKey.compareTo(item2.sortKey);
                return sortOrder;
            }
        });
        return Arrays.asList(seriesArray);
    }

    /**
     * Must run on a thread with a Looper, since new Handler() binds to the calling thread's
     * Looper. A malformed stored value makes Gson throw JsonSyntaxException, which is not caught,
     * so the lists after it keep their previous values.
     */
    public static void loadSavedData() {

        // Each list is read as JSON; a missing list becomes an empty one
        Gson gson = new Gson();
        String json_terms = MainActivity.prefs.getSearch();
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds Book objects instead of plain maps.
        Type type = new TypeToken<List<Book>>() {

        }.getType();
        MainActivity.terms = new ArrayList();
        // fromJson gives null for null or empty input, so each read is followed by a null check;
        // the ArrayList assigned just before is always replaced by the fromJson result.
        MainActivity.terms = gson.fromJson(json_terms, type);
        if (MainActivity.terms == null) {
            MainActivity.terms = new ArrayList();
        }
        // All lists except terms, allStories and playedStories are read straight from the
        // underlying preferences by key, with an empty-string default.
        String key = "point_zero";
        String json = MainActivity.prefs.prefs.getString(key, "");

        Type pointZeroType = new TypeToken<List<Book>>() {

        }.getType();
        MainActivity.rootTerms = new ArrayList();
        MainActivity.rootTerms = gson.fromJson(json, pointZeroType);
        if (MainActivity.rootTerms == null) {
            MainActivity.rootTerms = new ArrayList();
        }
        String highlightKey = "highlightArry";
        String highlightJson = MainActivity.prefs.prefs.getString(highlightKey, "");

        Type highlightType = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.highlightStories = new ArrayList();
        MainActivity.highlightStories = gson.fromJson(highlightJson, highlightType);
        if (MainActivity.highlightStories == null) {
            MainActivity.highlightStories = new ArrayList();
        }
        String secondKey = "second";
        String secondJson = MainActivity.prefs.prefs.getString(secondKey, "");


        Type secondType = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.newStories = new ArrayList();
        MainActivity.newStories = gson.fromJson(secondJson, secondType);
        if (MainActivity.newStories == null) {
            MainActivity.newStories = new ArrayList();
        }
        String themeKey = "theme";
        String themeJson = MainActivity.prefs.prefs.getString(themeKey, "");

        Type themeType = new TypeToken<List<Book>>() {

        }.getType();
        MainActivity.themes = new ArrayList();
        MainActivity.themes = gson.fromJson(themeJson, themeType);
        if (MainActivity.themes == null) {
            MainActivity.themes = new ArrayList();
        }
        String json_all = MainActivity.prefs.getAllArry();


        Type allType = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.allStories = new ArrayList();
        MainActivity.allStories = gson.fromJson(json_all, allType);
        if (MainActivity.allStories == null) {
            MainActivity.allStories = new ArrayList();
        }
        String seriesarry = "seriesarry";
        String seriesJson = MainActivity.prefs.prefs.getString(seriesarry, "");

        Type seriesType = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.seriesStories = new ArrayList();
        MainActivity.seriesStories = gson.fromJson(seriesJson, seriesType);
        if (MainActivity.seriesStories == null) {
            MainActivity.seriesStories = new ArrayList();
        }

        String heroKey = "heroArry";
        String heroArryJson = MainActivity.prefs.prefs.getString(heroKey, "");

        Type heroType = new TypeToken<List<Hero>>() {

        }.getType();

        MainActivity.heroes = new ArrayList();
        MainActivity.heroes = gson.fromJson(heroArryJson, heroType);
        if (MainActivity.heroes == null) {
            MainActivity.heroes = new ArrayList();
        }
        String freeKey = "freeArry";
        String freeJson = MainActivity.prefs.prefs.getString(freeKey, "");


        Type freeType = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.selectionStories = new ArrayList();
        MainActivity.selectionStories = gson.fromJson(freeJson, freeType);
        if (MainActivity.selectionStories == null) {
            MainActivity.selectionStories = new ArrayList();
        }
        String toread = "toreadArry";
        String toreadJson = MainActivity.prefs.prefs.getString(toread, "");

        Type toreadType = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.storiesToRead = new ArrayList();
        MainActivity.storiesToRead = gson.fromJson(toreadJson, toreadType);
        if (MainActivity.storiesToRead == null) {
            MainActivity.storiesToRead = new ArrayList();
        }
        String json_played = MainActivity.prefs.getAlreadyPlayed();


        // This one is deserialized as ArrayList<Story> where the others use List; Gson builds an
        // ArrayList in both cases.
        Type playedType = new TypeToken<ArrayList<Story>>() {

        }.getType();

        MainActivity.playedStories = new ArrayList();
        MainActivity.playedStories = gson.fromJson(json_played, playedType);
        if (MainActivity.playedStories == null) {
            MainActivity.playedStories = new ArrayList();
        }
        String characterKey = "characterArry";
        String characterJson = MainActivity.prefs.prefs.getString(characterKey, "");
        Type charactersType = new TypeToken<List<CharacterInfo>>() {

        }.getType();

        MainActivity.sagaCharacters = new ArrayList();
        MainActivity.sagaCharacters = gson.fromJson(characterJson, charactersType);
        if (MainActivity.sagaCharacters == null) {
            MainActivity.sagaCharacters = new ArrayList();
        }
        String no_plays = "no_playsArry";
        String noPlaysJson = MainActivity.prefs.prefs.getString(no_plays, "");


        Type noPlaysType = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.storiesWithPlays = new ArrayList();
        MainActivity.storiesWithPlays = gson.fromJson(noPlaysJson, noPlaysType);
        if (MainActivity.storiesWithPlays == null) {
            MainActivity.storiesWithPlays = new ArrayList();
        }
        String randomThemeKey = "randomthemaArrys";
        String randomThemeJson = MainActivity.prefs.prefs.getString(randomThemeKey, "");


        Type randomThemeType = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.randomThemeStories = new ArrayList();
        MainActivity.randomThemeStories = gson.fromJson(randomThemeJson, randomThemeType);
        if (MainActivity.randomThemeStories == null) {
            MainActivity.randomThemeStories = new ArrayList();
        }

        // This value is read through the preferences accessor with no Gson step.
        MainActivity.savedTheme = MainActivity.prefs.getRandomTitleThemaArry();

        // This runs after both book loads, so filterBooks sees the stored lists, and its result
        // replaces them.
        MainActivity.rootTerms = MainActivity.filterBooks(MainActivity.rootTerms);
        MainActivity.terms = MainActivity.filterBooks(MainActivity.terms);

        // The home fragment is swapped in 3500 ms later. mainInstance and homeFragment are read
        // when the Runnable runs, not when it is posted, so changes made during the delay are
        // picked up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.replaceHomeFragment(MainActivity.mainInstance, MainActivity.homeFragment);
            }
        }, 3500);

    }
}
