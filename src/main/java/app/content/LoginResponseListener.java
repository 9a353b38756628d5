/*
 * Processes the login reply on the checkout screen. When "status" reads "200 OK", it copies the
 * user's subscription flag, email, names, display name and auto-login token into the activity's
 * account and marks the account logged in. It then hides the loading HUD and replaces the checkout
 * screen with the main screen. Any other status hides the HUD and shows an error dialog instead.
 */
package app.content;

import android.content.Intent;

import com.android.volley.Response;
import com.welvavia.app.ui.activities.CheckoutActivity;
import com.welvavia.app.ui.activities.MainActivity;

import app.prefs.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** Handles login response **/
public class LoginResponseListener implements Response.Listener {
    public final CheckoutActivity activity;

    public LoginResponseListener(CheckoutActivity activity) {

        this.activity = activity;
    }

    /**
     * Only a status of "200 OK" (any case) logs the user in. A missing key throws JSONException,
     * which is only printed, and loadingController.dismissHud() is not called on that path.
     */
    @Override
    public void onResponse(Object response) {

        String responseString = (String) response;
        String email;
        String displayName;

        try {
            JSONObject jsonObject = new JSONObject(responseString);
            if (jsonObject.getString("status").equalsIgnoreCase("200 OK")) {
                JSONObject userObject = jsonObject.getJSONObject("user");

                JSONObject subscriptionObject = userObject.getJSONObject("subscription");
                // Each getter on userObject throws on a missing key, and the values are saved in
                // order. A reply lacking "subscription" stores nothing, while one lacking
                // "sdr_token" has already stored the email, names and login flag.
                activity.account.setSubscription(subscriptionObject.getBoolean("active"));
                email = userObject.getString("email");
                if (!email.isEmpty()) {
                    activity.account.editor.putString("user_email", email);
                    activity.account.editor.commit();
                }
                String lastName = userObject.getString("last_name");
                String firstName = userObject.getString("first_name");
                // The name is stored as last name, a space, then first name, and is skipped only
                // when both are empty. First "Ana" with an empty last name gives " Ana".
                if (!lastName.isEmpty() || !firstName.isEmpty()) {
                    activity.account.setUserName(lastName + " " + firstName);
                }
                displayName = userObject.getString("display_name");
                if (!displayName.isEmpty()) {
                    activity.account.editor.putString("user_name", displayName);
                    activity.account.editor.commit();
                }

                activity.account.setLogin(true);

                String token = userObject.getString("sdr_token");
                activity.account.setAutologinToken(token);

                AppUtils.loadingController.dismissHud();

                // Starting MainActivity and then finishing this activity removes the checkout
                // screen, so going back does not return to it.
                Intent intent = new Intent(activity, MainActivity.class);
                activity.startActivity(intent);
                activity.finish();
            } else {
                AppUtils.loadingController.dismissHud();
                AppUtils.showPrettyDialog(activity, "Quelque chose a mal tourné\n.", "Oops!");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
