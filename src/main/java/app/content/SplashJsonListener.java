/*
 * Handles the splash content response. A non-empty ID starts a genre progress fetch, fills the
 * activity's category, title and description fields and views, stores the story counts in
 * preferences and loads the cover image. It then decides how theme stories are obtained: an empty
 * cached list triggers a ContentRepository refresh, and a non-empty list is refreshed only once
 * its download timestamp is a day old; otherwise saved data is loaded. An empty ID shows an error
 * dialog.
 */
package app.content;

import android.util.Log;

import com.google.gson.Gson;
import com.welvavia.app.ui.activities.MainActivity;
import com.android.volley.Response;
import com.bumptech.glide.Glide;
import app.prefs.AppPreferences;
import app.prefs.AppUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashJsonListener implements Response.Listener<String> {
    public final MainActivity activity;

    public SplashJsonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
        Log.i("LOG_SPLASHCREEN_JSON", response);
        try {
            JSONObject json = new JSONObject(response);
            // If ID is missing, getString throws JSONException, which reaches the outer catch
            // instead of showing the error dialog.
            if (!json.getString("ID").isEmpty()) {
                MainActivity.fetchGenreProgress(this.activity, MainActivity.prefs.getUserId());

                this.activity.category = json.getString("category").toUpperCase();
                this.activity.categoryView.setText(this.activity.category);
                this.activity.title = json.getString("title");
                this.activity.titleView.setText(this.activity.title);
                this.activity.description = json.getString("description");
                this.activity.descriptionView.setText(this.activity.description);

                String number_story = json.getString("total-contes");
                MainActivity.prefs.editor.putString("number_story", number_story);
                // Each value is committed right after it is put, so both counts are persisted
                // synchronously before the image load begins.
                MainActivity.prefs.editor.commit();

                String number_read_story = json.getString("total-lecture");
                MainActivity.prefs.editor.putString("number_read_story", number_read_story);
                MainActivity.prefs.editor.commit();

                Glide.with(this.activity.getApplicationContext())
                        .load(json.getString("image"))
                        .listener(new ImageLoadListener(this))
                        .into(this.activity.coverImageView);

                // This is a new AppPreferences instance over the application context, not the
                // static MainActivity.prefs.
                AppPreferences prefs = new AppPreferences(this.activity.getApplicationContext());

                Gson gson = new Gson();

                // Theme stories are cached as a JSON array string. With the empty default, Gson
                // returns null, which the check below turns into an empty list.
                String randomthemaArrys = prefs.prefs.getString("randomthemaArrys", "");
                try {
                    Type listType = new StoryListType(this).getType();
                    // Assigning a list before parsing keeps randomThemeStories non-null even when
                    // parsing throws, so the size check below never sees null.
                    MainActivity.randomThemeStories = new ArrayList<>();
                    MainActivity.randomThemeStories = gson.fromJson(randomthemaArrys, listType);
                    if (MainActivity.randomThemeStories == null) {
                        MainActivity.randomThemeStories = new ArrayList<>();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With no cached theme stories, fresh data is always downloaded.
                if (!(MainActivity.randomThemeStories.size() > 0)) {
                    ContentRepository repository = new ContentRepository();
                    repository.storage = prefs;
                    repository.new RefreshTask().execute(new String[0]);
                } else if (!prefs.getKeyJsonData1().equalsIgnoreCase("")) {
                    if (prefs.prefs.getString("timestamp_json_download", "") != "") {
                        // The stored value is epoch seconds held as a string. For example,
                        // 1700000000 triggers a refresh once the current time reaches 1700086400.
                        Long lastTimestampDownload = Long.valueOf(prefs.prefs.getString("timestamp_json_download", ""));
                        // cached data is downloaded again once it is older than a day (in seconds)
                        if (Long.valueOf(System.currentTimeMillis() / 1000) >= (lastTimestampDownload + 86400L)) {
                            ContentRepository repository = new ContentRepository();
                            repository.storage = prefs;
                            repository.new RefreshTask().execute(new String[0]);
                        } else {
                            // The data is recent enough, so the previously saved data is reused
                            // instead of being downloaded.
                            StartupActivity.loadSavedData();
                        }
                    } else {
                        StartupActivity.loadSavedData();
                    }
                }
            } else {
                AppUtils.showPrettyDialog(this.activity,
                        "Une erreur s'est produite !!!" + " " + "Veuillez réessayer ultérieurement.", "Oops!");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
