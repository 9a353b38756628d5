/*
 * Handles a tap on a story's favourite control by rewriting the favourites list kept as JSON in
 * preferences, then asks the home screen to reload. The same preference string is decoded twice:
 * one copy is edited and saved, and the other is only scanned to compare slugs. Each change is
 * saved and followed by notifyDataSetChanged on the SagaAdapter.
 */
package app.ui.adapter;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import app.model.Story;
import app.ui.fragments.HomeFragment;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class FavoriteClickListener implements View.OnClickListener {
    public final SagaAdapter adapter;
    public final int position;

    public FavoriteClickListener(SagaAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        Story item = adapter.items.get(position);

        ArrayList<Story> favorites = getStoryFavoris(adapter);
        // A missing or empty preference decodes to null, so an empty list is used to allow
        // appends.
        if (favorites == null)
            favorites = new ArrayList<>();


        ArrayList<Story> storedFavorites;
        Gson gson = new Gson();
        String favoritesJson = adapter.prefs.getStoryFavoris();
        Type type = new StoryListTypeToken(adapter).getType();

        storedFavorites = gson.fromJson(favoritesJson, type);
        // With no stored favourites the item is simply appended and saved.
        if ((storedFavorites != null) && (storedFavorites.size() > 0))
            for (int i = 0; i < storedFavorites.size(); i++) {
                if (item.slug.equalsIgnoreCase(storedFavorites.get(i).slug)) {
                    // Remove the favorites of the same category, advancing the outer index per entry
                    for (int i1 = favorites.size() - 1; i1 >= 0; i1--, i++) {
                        if (favorites.get(i1).category.equalsIgnoreCase(item.category))
                            favorites.remove(i1);
                    }
                    Gson gson1 = new Gson();
                    String jsonToSave = gson1.toJson(favorites);
                    adapter.prefs.setStoryFavoris(jsonToSave);
                    adapter.notifyDataSetChanged();
                } else {
                    // For a stored entry whose slug differs, the item is appended and the list
                    // saved.
                    favorites.add(item);
                    gson = new Gson();
                    String jsonToSave = gson.toJson(favorites);
                    adapter.prefs.setStoryFavoris(jsonToSave);
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                favorites.add(item);
                gson = new Gson();
                String jsonToSave = gson.toJson(favorites);
                adapter.prefs.setStoryFavoris(jsonToSave);
                adapter.notifyDataSetChanged();
        }

        // Requires the adapter's context to be a FragmentActivity; the home fragment is found by
        // tag and reloaded only when present.
        Fragment fragment = ((FragmentActivity) adapter.context).getSupportFragmentManager().findFragmentByTag("TAG_HOME_FRAGMENT");
        HomeFragment homeFragment = (HomeFragment) fragment.getParentFragmentManager().findFragmentByTag("TAG_HOME_FRAGMENT");
        if (homeFragment != null) {
            homeFragment.reloadData();
        }
        // The reload rebuilds the stored favourites from the server's likes, so the toggle is
        // stored again after it.
        adapter.prefs.setStoryFavoris(new Gson().toJson(favorites));
    }

    /**
     * Decodes the stored favourites JSON, returning null when nothing is stored.
     */
    private ArrayList<Story> getStoryFavoris(SagaAdapter adapter) {
        Gson gson = new Gson();
        String favoritesJson = adapter.prefs.getStoryFavoris();
        Type type = new StoryListTypeToken(adapter).getType();
        ArrayList<Story> storedFavorites;
        storedFavorites = gson.fromJson(favoritesJson, type);
        return storedFavorites;
    }
}
