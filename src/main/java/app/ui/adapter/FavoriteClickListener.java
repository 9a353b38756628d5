package app.ui.adapter;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import app.model.Story;
import app.prefs.AppUtils;
import app.ui.fragments.HomeFragment;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Adds or removes the tapped story in the favourites stored as JSON in preferences, then asks the
 * home fragment to reload.
 */
public class FavoriteClickListener implements View.OnClickListener {
    public final SagaAdapter presenter;
    public final int position;

    public FavoriteClickListener(SagaAdapter presenter, int position) {
        this.presenter = presenter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        Story item = presenter.items.get(position);

        // Nothing stored parses to null, which is treated as an empty favourites list.
        ArrayList<Story> favorites = getStoryFavoris(presenter);
        if (favorites == null)
            favorites = new ArrayList<>();


        ArrayList<Story> storysFavoris = new ArrayList<>();
        Gson gson = new Gson();
        String strCart = presenter.prefs.getStoryFavoris();
        Type type = new StoryListTypeToken(presenter).getType();

        storysFavoris = gson.fromJson(strCart, type);
        if ((storysFavoris != null) && (storysFavoris.size() > 0))
            for (int i = 0; i < storysFavoris.size(); i++) {
                // A stored favourite with the same slug (case-insensitive) means the story is
                // already saved, so entries of its category are removed.
                if (item.slug.equalsIgnoreCase(storysFavoris.get(i).slug)) {
                    // Remove the favorites of the same category, advancing the outer index per entry
                    for (int i1 = favorites.size() - 1; i1 >= 0; i1--, i++) {
                        if (favorites.get(i1).category.equalsIgnoreCase(item.category))
                            favorites.remove(i1);
                    }
                    Gson gson1 = new Gson();
                    String jsonToSave = gson1.toJson(favorites);
                    presenter.prefs.setStoryFavoris(jsonToSave);
                    presenter.notifyDataSetChanged();
                } else {
                    favorites.add(item);
                    gson = new Gson();
                    String jsonToSave = gson.toJson(favorites);
                    presenter.prefs.setStoryFavoris(jsonToSave);
                    presenter.notifyDataSetChanged();
                }
            }
            else {
                // With no stored favourites, the story is simply added and saved.
                favorites.add(item);
                gson = new Gson();
                String jsonToSave = gson.toJson(favorites);
                presenter.prefs.setStoryFavoris(jsonToSave);
                presenter.notifyDataSetChanged();
        }

        Fragment fragment = ((FragmentActivity) presenter.context).getSupportFragmentManager().findFragmentByTag("TAG_HOME_FRAGMENT");
        app.widget.hud.LoadingHud loadingController = AppUtils.loadingController;
        HomeFragment homeFragment = (HomeFragment) fragment.getParentFragmentManager().findFragmentByTag("TAG_HOME_FRAGMENT");
        // Only a home fragment that is found gets reloaded, so its data reflects the saved change.
        if (homeFragment != null) {
            homeFragment.reloadData();
        }
        // The reload rebuilds the stored favourites from the server's likes, so the toggle is
        // stored again after it.
        presenter.prefs.setStoryFavoris(new Gson().toJson(favorites));
    }

    /**
     * Reads the stored favourites. Returns null when nothing is stored.
     */
    private ArrayList<Story> getStoryFavoris(SagaAdapter adapter) {
        Gson gson = new Gson();
        String strHistory = adapter.prefs.getStoryFavoris();
        Type type = new StoryListTypeToken(adapter).getType();
        ArrayList<Story> storysHistory = new ArrayList<>();
        storysHistory = gson.fromJson(strHistory, type);
        return storysHistory;
    }
}
