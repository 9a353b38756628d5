/*
 * Handles a registration reply on the activity side. On status "ok" it passes the full cookie, the
 * user id and the cookie's fourth pipe-separated field to BaseActivity.updateUserMeta, then saves
 * that same field as the autologin token.
 */
package app.auth;

import com.android.volley.Response;

import com.welvavia.app.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CookieResponseListener implements Response.Listener<String> {
    public final BaseActivity activity;

    public CookieResponseListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject jObj = new JSONObject(response);
            if (jObj.getString("status").equalsIgnoreCase("ok")) {
                // The character class makes '|' literal, because a bare "|" regex matches the
                // empty string and would split between every character. For "a|b|c|d", index 3 is
                // "d". With fewer than four fields the indexing throws
                // ArrayIndexOutOfBoundsException, which the JSONException catch does not handle.
                String[] cookieArr = jObj.getString("cookie").split("[|]");
                BaseActivity.updateUserMeta(activity, jObj.getString("cookie"), jObj.getString("user_id"), cookieArr[3]);
                activity.appPreferences.setAutologinToken(cookieArr[3]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
