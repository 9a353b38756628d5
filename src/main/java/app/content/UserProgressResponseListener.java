/*
 * Handles the user progression response. On status "200 OK" it stores the "likes" array's JSON
 * text as the user's progression, but only when the array is not empty. The constructor argument
 * is not kept.
 */
package app.content;

import android.util.Log;

import com.android.volley.Response;
import com.welvavia.app.ui.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProgressResponseListener implements Response.Listener<String> {

    public UserProgressResponseListener(MainActivity mainActivity) {
    }

    @Override
    public void onResponse(String response) {
        JSONObject jsonobject;
        try {
           jsonobject = new JSONObject(response);
            String status = jsonobject.getString("status");
            if (status.equalsIgnoreCase("200 OK")) {
                JSONArray likesArray = jsonobject.getJSONArray("likes");
                Log.d("getUserProgression","likesArray:"+likesArray);
                // An empty array keeps the progression already stored.
                if(likesArray.length() > 0){
                    MainActivity.prefs.setProgressionUser(likesArray.toString());
                }
            }else{
                // A non-200 status is only logged, and the stored progression is left unchanged.
                Log.d("getUserProgression","Quelque chose a mal tourné\n. Oops");
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing status or likes key is only printed.
            e.printStackTrace();
        }
    }
}
