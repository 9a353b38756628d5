/*
 * Parses a Volley string response and, when its status field reads 200 OK, saves the likes array
 * in the home fragment's preferences as the user's progression.
 */
package app.ui.fragments;

import android.util.Log;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikesResponseListener implements Response.Listener<String> {
    public final HomeFragment fragment;

    public LikesResponseListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject jObj = new JSONObject(response);
            String status = jObj.getString("status");
            // The status is a field of the JSON body, compared ignoring case; it is not the HTTP
            // status code.
            if (status.equalsIgnoreCase("200 OK")) {
                JSONArray likesArray = jObj.getJSONArray("likes");
                Log.d("getUserProgression", "likesArray:" + likesArray);
                fragment.appPrefs.setProgressionUser(likesArray.toString());
            } else {
                Log.d("getUserProgression", "Quelque chose a mal tourné\n. Oops");
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing field leaves the stored progression unchanged.
            e.printStackTrace();
        }
    }
}
