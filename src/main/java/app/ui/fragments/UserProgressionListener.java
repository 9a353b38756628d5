/*
 * Handles the user progression response. On a status of "200 OK" it saves the likes array as a
 * JSON string in the fragment's preferences, then asks the home fragment to reload so it shows the
 * new progression.
 */
package app.ui.fragments;

import android.util.Log;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;

import app.prefs.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProgressionListener implements Response.Listener<String> {
    public final StoryDetailFragment owner;

    public UserProgressionListener(StoryDetailFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject responseObj = new JSONObject(response);
            // The status is compared as text, ignoring case. Any other value only logs, and a
            // missing key throws into the catch.
            if (responseObj.getString("status").equalsIgnoreCase("200 OK")) {
                JSONArray array = responseObj.getJSONArray("likes");
                Log.d("getUserProgression", "likesArray:" + array);
                owner.prefs.setProgressionUser(array.toString());
                Fragment fg = owner.mainActivity.getSupportFragmentManager().findFragmentByTag("TAG_HOME_FRAGMENT");

                app.widget.hud.LoadingHud loadingController = AppUtils.loadingController;
                // The home fragment is looked up by tag again, this time through the manager of
                // the fragment found above. If that second lookup finds nothing, no reload
                // happens.
                HomeFragment homeFragment = (HomeFragment) fg.getParentFragmentManager().findFragmentByTag("TAG_HOME_FRAGMENT");
                if (homeFragment != null) {
                    homeFragment.reloadData();
                }
            } else {
                Log.d("getUserProgression", "Quelque chose a mal tourné\n. Oops");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
