/*
 * Finishes the activity sign-in from the login reply. On status "200 OK" it copies the
 * subscription flag, email, names, token and id into appPreferences, marks the user logged in and
 * replaces the current screen with MainActivity. Any other status, or any missing key, shows a
 * generic error dialog and leaves the user on the current screen.
 */
package app.auth;

import com.android.volley.Response;

import android.content.Intent;

import com.welvavia.app.base.BaseActivity;
import com.welvavia.app.ui.activities.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.AppUtils;

public class UserLoginResponseListener implements Response.Listener<String> {
    public final BaseActivity activity;

    public UserLoginResponseListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
        // Closed before parsing, so the HUD never stays up, whatever the reply.
        AppUtils.loadingController.dismissHud();

        try {
            JSONObject jObj = new JSONObject(response);

            // Compared with the exact text "200 OK" in any letter case, unlike the "ok" that the
            // other listeners check.
            if (jObj.getString("status").equalsIgnoreCase("200 OK")) {
                JSONObject object = jObj.getJSONObject("user");
                // "user.subscription.active" must exist as a boolean. Otherwise JSONException
                // sends the flow to the error dialog before any preference is written.
                JSONObject subscription = object.getJSONObject("subscription");
                boolean subscriptionActive = subscription.getBoolean("active");

                activity.appPreferences.setSubscription(subscriptionActive);

                final String emailStr = object.getString("email");
                // An empty email leaves the saved email as it was. A non-empty one is committed at
                // once.
                if (!emailStr.isEmpty()) {
                    activity.appPreferences.editor.putString("user_email", emailStr);
                    activity.appPreferences.editor.commit();
                }

                String lastname = object.getString("last_name");
                String firstname = object.getString("first_name");

                if (!lastname.isEmpty() || !firstname.isEmpty()) {
                    // The last name is stored first, so "Lee" and "Ann" give "Lee Ann". With only
                    // a first name the value starts with a space.
                    activity.appPreferences.setUserName(lastname + " " + firstname);
                }

                final String displayName = object.getString("display_name");
                // A non-empty display name is written afterwards to "user_name" and committed.
                if (!displayName.isEmpty()) {
                    activity.appPreferences.editor.putString("user_name", displayName);
                    activity.appPreferences.editor.commit();
                }

                activity.appPreferences.setLogin(true);
                String sdrToken = object.getString("sdr_token");
                activity.appPreferences.setAutologinToken(sdrToken);
                // Put on the shared editor; this method does not commit it afterwards.
                activity.appPreferences.editor.putString("userId", object.getString("id"));
                activity.appPreferences.setFixSdrToken(true);

                Intent homeActivity = new Intent(activity.getApplicationContext(), MainActivity.class);
                activity.startActivity(homeActivity);
                // finish() removes this activity, so Back does not return to it.
                activity.finish();
            } else {
                // Shown for any status other than "200 OK"; it is the same generic message used by
                // the catch below.
                AppUtils.showPrettyDialog(activity, "Quelque chose a mal tourné\n.", "Oops!");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showPrettyDialog(activity, "Quelque chose a mal tourné\n.", "Oops!");
        }
    }
}
