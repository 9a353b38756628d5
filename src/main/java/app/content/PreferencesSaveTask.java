/*
 * Saves the home screen's story collections from MainActivity's static lists into preferences as
 * Gson JSON, committing after each key. It then redraws the home fragment if one exists. Several
 * lists are passed through the repository's filterList first and written back to MainActivity.
 * Heroes are deduplicated and sorted with a TitleComparator, and a per-hero story count is derived
 * from the filtered full list. The repository is reached through the owning RefreshTask, and the
 * static lists must be filled before run is called.
 */
package app.content;

import com.google.gson.Gson;
import com.welvavia.app.ui.activities.MainActivity;

import app.model.Hero;
import app.model.Story;
import app.prefs.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class PreferencesSaveTask implements Runnable {
    public final ContentRepository.RefreshTask owner;

    public PreferencesSaveTask(ContentRepository.RefreshTask refreshTask) {
        this.owner = refreshTask;
    }

    @Override
    public void run() {

        // The HashSet removes duplicates as Story's equals and hashCode define them and discards
        // the original order, so "second" is saved in hash order.
        Set<Story> uniqueValues = new HashSet<Story>(MainActivity.newStories); //get a set of the unique values
        ArrayList<Story> uniqueArray = new ArrayList<Story>(uniqueValues); //convert to array list

        // The series list is deduplicated the same way, and "seriesarry" is likewise saved without
        // the original order.
        Set<Story> unique = new HashSet<Story>(MainActivity.seriesStories); //get a set of the unique values
        ArrayList<Story> seriesList = new ArrayList<Story>(unique); //convert to array list

        Gson gson = new Gson();
        String json = gson.toJson(MainActivity.highlightStories);
        MainActivity.prefs.editor.putString("highlightArry", json);
        MainActivity.prefs.editor.commit();

        List<Hero> heroes = MainActivity.heroes;
        // The TreeSet keeps one hero per comparator-equal key, so heroes that TitleComparator
        // ranks as equal collapse to the first one added. The sorted result also replaces
        // MainActivity.heroes.
        TreeSet<Hero> uniqueHeroes = new TreeSet<Hero>(new TitleComparator(this.owner.repository));
        uniqueHeroes.addAll(heroes);
        ArrayList<Hero> heroList = new ArrayList<Hero>();
        heroList.addAll(uniqueHeroes);
        MainActivity.heroes = heroList;
        String herojson = gson.toJson(heroList);
        MainActivity.prefs.editor.putString("heroArry", herojson);
        MainActivity.prefs.editor.commit();

        String freejson = gson.toJson(MainActivity.selectionStories);
        MainActivity.prefs.editor.putString("freeArry", freejson);
        MainActivity.prefs.editor.commit();

        // The filtered list replaces the static one before saving, so memory and preferences hold
        // the same stories.
        MainActivity.storiesToRead = owner.repository.filterList(MainActivity.storiesToRead);
        String readjson = gson.toJson(MainActivity.storiesToRead);
        MainActivity.prefs.editor.putString("toreadArry", readjson);
        MainActivity.prefs.editor.commit();

        String charjson = gson.toJson(MainActivity.sagaCharacters);
        MainActivity.prefs.editor.putString("characterArry", charjson);
        MainActivity.prefs.editor.commit();

        MainActivity.allStories = owner.repository.filterList(MainActivity.allStories);
        String alljson = gson.toJson(MainActivity.allStories);
        MainActivity.prefs.editor.putString("allarry", alljson);
        MainActivity.prefs.editor.commit();

        // One story count per hero of "heroArry", in its order: the stories saved under "allarry"
        // whose character is that hero.
        List<Integer> heroStoryCounts = new ArrayList<Integer>();
        for (Hero hero : heroList) {
            int count = 0;
            for (Story story : MainActivity.allStories) {
                // Heroes are matched by slug against each story's sortKey. For example, heroes
                // with slugs a and b, and stories keyed a, a and c, give counts [2, 0].
                if (hero.slug.equals(story.sortKey)) {
                    count++;
                }
            }
            heroStoryCounts.add(count);
        }
        MainActivity.prefs.editor.putString("counter_story_hero", gson.toJson(heroStoryCounts));
        MainActivity.prefs.editor.commit();

        uniqueArray = owner.repository.filterList(uniqueArray);
        String sjson = gson.toJson(uniqueArray);
        MainActivity.prefs.editor.putString("second", sjson);
        MainActivity.prefs.editor.commit();

        seriesList = owner.repository.filterList(seriesList);
        String seriesjson = gson.toJson(seriesList);
        MainActivity.prefs.editor.putString("seriesarry", seriesjson);
        MainActivity.prefs.editor.commit();

        MainActivity.randomThemeStories = owner.repository.filterList(MainActivity.randomThemeStories);
        String randomjson = gson.toJson(MainActivity.randomThemeStories);
        MainActivity.prefs.editor.putString("randomthemaArrys", randomjson);
        MainActivity.prefs.editor.commit();

        // The sorted themes replace the static list before it is saved.
        MainActivity.themes = MainActivity.sortThemes(MainActivity.themes);
        String themepref = gson.toJson(MainActivity.themes);
        MainActivity.prefs.editor.putString("theme", themepref);
        MainActivity.prefs.editor.commit();

        // An empty highlightStories throws IndexOutOfBoundsException here. In that case "home",
        // "bg_img" and "title" are not written and the fragment is not refreshed.
        String homejson = gson.toJson(MainActivity.highlightStories.get(0));
        MainActivity.prefs.editor.putString("home", homejson);
        MainActivity.prefs.editor.commit();
        MainActivity.prefs.editor.putString("bg_img", MainActivity.highlightStories.get(0).previewUrl);
        MainActivity.prefs.editor.commit();
        MainActivity.prefs.editor.putString("title", MainActivity.highlightStories.get(0).sortKey);
        MainActivity.prefs.editor.commit();

        // The home fragment is redrawn only after every key has been committed, and this is
        // skipped when no home fragment exists.
        if (MainActivity.homeFragment != null) {
            AppUtils.replaceHomeFragment(MainActivity.mainInstance, MainActivity.homeFragment);
        }
    }
}
