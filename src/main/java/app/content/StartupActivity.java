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

    public List<Story> getSortedSeries() {
        Set<Story> uniqueSet = new HashSet<>(MainActivity.fifthStories);
        List<Story> seriesList = new ArrayList<>(uniqueSet);

        Story[] seriesArray = new Story[seriesList.size()];
        seriesArray = seriesList.toArray(seriesArray);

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

    public static void loadSavedData() {

        // Each list is read as JSON; a missing list becomes an empty one
        Gson gson = new Gson();
        String json_family = MainActivity.prefs.getSearch();
        Type type = new TypeToken<List<Book>>() {

        }.getType();
        MainActivity.familyTracks = new ArrayList();
        MainActivity.familyTracks = gson.fromJson(json_family, type);
        if (MainActivity.familyTracks == null) {
            MainActivity.familyTracks = new ArrayList();
        }
        String key = "point_zero";
        String json = MainActivity.prefs.prefs.getString(key, "");

        Type pointZeroType = new TypeToken<List<Book>>() {

        }.getType();
        MainActivity.sleepTracks = new ArrayList();
        MainActivity.sleepTracks = gson.fromJson(json, pointZeroType);
        if (MainActivity.sleepTracks == null) {
            MainActivity.sleepTracks = new ArrayList();
        }
        String highlightKey = "highlightArry";
        String highlightJson = MainActivity.prefs.prefs.getString(highlightKey, "");

        Type highlightType = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.thirdStories = new ArrayList();
        MainActivity.thirdStories = gson.fromJson(highlightJson, highlightType);
        if (MainActivity.thirdStories == null) {
            MainActivity.thirdStories = new ArrayList();
        }
        String secondKey = "second";
        String secondJson = MainActivity.prefs.prefs.getString(secondKey, "");


        Type secondType = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.mysteryStories = new ArrayList();
        MainActivity.mysteryStories = gson.fromJson(secondJson, secondType);
        if (MainActivity.mysteryStories == null) {
            MainActivity.mysteryStories = new ArrayList();
        }
        String themeKey = "theme";
        String themeJson = MainActivity.prefs.prefs.getString(themeKey, "");

        Type themeType = new TypeToken<List<Book>>() {

        }.getType();
        MainActivity.secondTracks = new ArrayList();
        MainActivity.secondTracks = gson.fromJson(themeJson, themeType);
        if (MainActivity.secondTracks == null) {
            MainActivity.secondTracks = new ArrayList();
        }
        String json_horror = MainActivity.prefs.getAllArry();


        Type horrorType = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.horrorStories = new ArrayList();
        MainActivity.horrorStories = gson.fromJson(json_horror, horrorType);
        if (MainActivity.horrorStories == null) {
            MainActivity.horrorStories = new ArrayList();
        }
        String seriesarry = "seriesarry";
        String seriesJson = MainActivity.prefs.prefs.getString(seriesarry, "");

        Type seriesType = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.fifthStories = new ArrayList();
        MainActivity.fifthStories = gson.fromJson(seriesJson, seriesType);
        if (MainActivity.fifthStories == null) {
            MainActivity.fifthStories = new ArrayList();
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
        MainActivity.historyStories = new ArrayList();
        MainActivity.historyStories = gson.fromJson(freeJson, freeType);
        if (MainActivity.historyStories == null) {
            MainActivity.historyStories = new ArrayList();
        }
        String toread = "toreadArry";
        String toreadJson = MainActivity.prefs.prefs.getString(toread, "");

        Type toreadType = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.firstStories = new ArrayList();
        MainActivity.firstStories = gson.fromJson(toreadJson, toreadType);
        if (MainActivity.firstStories == null) {
            MainActivity.firstStories = new ArrayList();
        }
        String json_sleep = MainActivity.prefs.getAlreadyPlayed();


        Type sleepType = new TypeToken<ArrayList<Story>>() {

        }.getType();

        MainActivity.sleepStories = new ArrayList();
        MainActivity.sleepStories = gson.fromJson(json_sleep, sleepType);
        if (MainActivity.sleepStories == null) {
            MainActivity.sleepStories = new ArrayList();
        }
        String characterKey = "characterArry";
        String characterJson = MainActivity.prefs.prefs.getString(characterKey, "");
        Type charactersType = new TypeToken<List<CharacterInfo>>() {

        }.getType();

        MainActivity.trackEntries = new ArrayList();
        MainActivity.trackEntries = gson.fromJson(characterJson, charactersType);
        if (MainActivity.trackEntries == null) {
            MainActivity.trackEntries = new ArrayList();
        }
        String no_plays = "no_playsArry";
        String noPlaysJson = MainActivity.prefs.prefs.getString(no_plays, "");


        Type noPlaysType = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.fourthStories = new ArrayList();
        MainActivity.fourthStories = gson.fromJson(noPlaysJson, noPlaysType);
        if (MainActivity.fourthStories == null) {
            MainActivity.fourthStories = new ArrayList();
        }
        String randomThemeKey = "randomthemaArrys";
        String randomThemeJson = MainActivity.prefs.prefs.getString(randomThemeKey, "");


        Type randomThemeType = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.secondStories = new ArrayList();
        MainActivity.secondStories = gson.fromJson(randomThemeJson, randomThemeType);
        if (MainActivity.secondStories == null) {
            MainActivity.secondStories = new ArrayList();
        }

        MainActivity.savedTheme = MainActivity.prefs.getRandomTitleThemaArry();

        MainActivity.sleepTracks = MainActivity.filterBooks(MainActivity.sleepTracks);
        MainActivity.familyTracks = MainActivity.filterBooks(MainActivity.familyTracks);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.replaceHomeFragment(MainActivity.mainInstance, MainActivity.homeFragment);
            }
        }, 3500);

    }
}
