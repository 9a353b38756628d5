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

        Story[] arr3 = new Story[seriesList.size()];
        arr3 = seriesList.toArray(arr3);

        Arrays.sort(arr3, new Comparator() {

            @Override
            public int compare(Object arg0, Object arg1) {
                Story item1 = (Story) arg0;
                Story item2 = (Story) arg1;

                int sortOrder = item1.sortKey.compareTo(item2.sortKey);
                return sortOrder;
            }
        });
        return Arrays.asList(arr3);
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

        Type type2 = new TypeToken<List<Book>>() {

        }.getType();
        MainActivity.sleepTracks = new ArrayList();
        MainActivity.sleepTracks = gson.fromJson(json, type2);
        if (MainActivity.sleepTracks == null) {
            MainActivity.sleepTracks = new ArrayList();
        }
        String sts = "highlightArry";
        String listAsJson4 = MainActivity.prefs.prefs.getString(sts, "");

        Type type17 = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.thirdStories = new ArrayList();
        MainActivity.thirdStories = gson.fromJson(listAsJson4, type17);
        if (MainActivity.thirdStories == null) {
            MainActivity.thirdStories = new ArrayList();
        }
        String fa = "second";
        String listAsJson3 = MainActivity.prefs.prefs.getString(fa, "");


        Type type16 = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.mysteryStories = new ArrayList();
        MainActivity.mysteryStories = gson.fromJson(listAsJson3, type16);
        if (MainActivity.mysteryStories == null) {
            MainActivity.mysteryStories = new ArrayList();
        }
        String str2 = "theme";
        String json2 = MainActivity.prefs.prefs.getString(str2, "");

        Type type3 = new TypeToken<List<Book>>() {

        }.getType();
        MainActivity.secondTracks = new ArrayList();
        MainActivity.secondTracks = gson.fromJson(json2, type3);
        if (MainActivity.secondTracks == null) {
            MainActivity.secondTracks = new ArrayList();
        }
        String json_horror = MainActivity.prefs.getAllArry();


        Type type8 = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.horrorStories = new ArrayList();
        MainActivity.horrorStories = gson.fromJson(json_horror, type8);
        if (MainActivity.horrorStories == null) {
            MainActivity.horrorStories = new ArrayList();
        }
        String seriesarry = "seriesarry";
        String listAsJson5 = MainActivity.prefs.prefs.getString(seriesarry, "");

        Type type18 = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.fifthStories = new ArrayList();
        MainActivity.fifthStories = gson.fromJson(listAsJson5, type18);
        if (MainActivity.fifthStories == null) {
            MainActivity.fifthStories = new ArrayList();
        }

        String hel = "heroArry";
        String heroArryJson = MainActivity.prefs.prefs.getString(hel, "");

        Type type21 = new TypeToken<List<Hero>>() {

        }.getType();

        MainActivity.heroes = new ArrayList();
        MainActivity.heroes = gson.fromJson(heroArryJson, type21);
        if (MainActivity.heroes == null) {
            MainActivity.heroes = new ArrayList();
        }
        String key9 = "freeArry";
        String listAsJson7 = MainActivity.prefs.prefs.getString(key9, "");


        Type type20 = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.historyStories = new ArrayList();
        MainActivity.historyStories = gson.fromJson(listAsJson7, type20);
        if (MainActivity.historyStories == null) {
            MainActivity.historyStories = new ArrayList();
        }
        String toread = "toreadArry";
        String listAsJson2 = MainActivity.prefs.prefs.getString(toread, "");

        Type type15 = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.firstStories = new ArrayList();
        MainActivity.firstStories = gson.fromJson(listAsJson2, type15);
        if (MainActivity.firstStories == null) {
            MainActivity.firstStories = new ArrayList();
        }
        String json_sleep = MainActivity.prefs.getAlreadyPlayed();


        Type type7 = new TypeToken<ArrayList<Story>>() {

        }.getType();

        MainActivity.sleepStories = new ArrayList();
        MainActivity.sleepStories = gson.fromJson(json_sleep, type7);
        if (MainActivity.sleepStories == null) {
            MainActivity.sleepStories = new ArrayList();
        }
        String chap = "characterArry";
        String json_chapter = MainActivity.prefs.prefs.getString(chap, "");
        Type charactersType = new TypeToken<List<CharacterInfo>>() {

        }.getType();

        MainActivity.trackEntries = new ArrayList();
        MainActivity.trackEntries = gson.fromJson(json_chapter, charactersType);
        if (MainActivity.trackEntries == null) {
            MainActivity.trackEntries = new ArrayList();
        }
        String no_plays = "no_playsArry";
        String listAsJson6 = MainActivity.prefs.prefs.getString(no_plays, "");


        Type type19 = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.fourthStories = new ArrayList();
        MainActivity.fourthStories = gson.fromJson(listAsJson6, type19);
        if (MainActivity.fourthStories == null) {
            MainActivity.fourthStories = new ArrayList();
        }
        String theme = "randomthemaArrys";
        String listAsJson8 = MainActivity.prefs.prefs.getString(theme, "");


        Type type13 = new TypeToken<List<Story>>() {

        }.getType();
        MainActivity.secondStories = new ArrayList();
        MainActivity.secondStories = gson.fromJson(listAsJson8, type13);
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
