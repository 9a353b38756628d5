/*
 * Handles the cookie response. It closes the progress dialog and parses the JSON body. When status
 * is "ok" in any case, it takes the token field out of the returned cookie and passes cookie, user
 * id and token to RegistrationFragment.updateUserMeta. It then stores the same token as the
 * autologin token in RegistrationFragment.userPrefs. Any other status stores nothing.
 */
package app.auth;

import app.prefs.AppUtils;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCookieResponseListener implements Response.Listener<String> {

    public final RegistrationFragment fragment;

    public FragmentCookieResponseListener(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(String response) {

        // Dismissed first, so the dialog closes even when the body cannot be parsed.
        AppUtils.dismissProgressDialog();
        try {
            JSONObject jsonObject = new JSONObject(response);
            String apiStatus = jsonObject.getString("status");
            if (apiStatus.equalsIgnoreCase("ok")) {

                String cookie = jsonObject.getString("cookie");
                String userId = jsonObject.getString("user_id");
                // The split pattern is a character class, so it splits on a literal '|'. Field
                // index 3 is the token, e.g. "a|b|c|tok" gives "tok".
                String cookieParts[] = cookie.split("[|]");
                // A cookie with fewer than four fields throws ArrayIndexOutOfBoundsException,
                // which the JSONException catch does not handle.
                String token = cookieParts[3];

                RegistrationFragment.updateUserMeta(fragment,cookie, userId, token);
                RegistrationFragment.userPrefs.setAutologinToken(cookieParts[3]);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
