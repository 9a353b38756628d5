/*
 * Handles the login response after signup. On status "200 OK" it copies the subscription flag and
 * the profile fields from the "user" object into prefs. It then marks the user logged in, saves
 * the auto-login token, closes the HUD, tracks an Adjust event, and opens MainActivity. Any other
 * status closes the HUD and shows a generic error dialog.
 */
package app.content;

import android.content.Intent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.volley.Response;
import com.welvavia.app.ui.activities.MainActivity;
import com.welvavia.app.ui.activities.SignupActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.AppUtils;

public class SignupLoginResponseListener implements Response.Listener {

    public final SignupActivity activity;

    public SignupLoginResponseListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Object response) {
        // The listener is registered as raw, so the response is cast. A non-String response would
        // throw ClassCastException.
        String responseJson = (String) response;
        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(responseJson);
            String status = jsonobject.getString("status");

            // Only "200 OK", ignoring case, counts as success. A bare "OK" takes the error branch.
            if (status.equalsIgnoreCase("200 OK")) {

                // A missing key throws JSONException, which is only printed. Fields stored before
                // it stay saved, and loadingController.dismissHud() is not called.
                JSONObject userObject = jsonobject.getJSONObject("user");
                JSONObject subscriptionObject = userObject.getJSONObject("subscription");

                boolean isSub = subscriptionObject.getBoolean("active");
                // Stored before any other field, so it stays set even if a later key is missing.
                this.activity.prefs.setSubscription(isSub);

                String email = userObject.getString("email");
                // An empty e-mail is skipped, which keeps any previously stored value.
                if (!email.isEmpty()) {
                    this.activity.prefs.editor.putString("user_email", email);
                    this.activity.prefs.editor.commit();
                }

                String lastName = userObject.getString("last_name");
                String firstName = userObject.getString("first_name");
                // Stored as last name then first name. For example, "Dupont" with an empty first
                // name gives "Dupont " with a trailing space.
                if (!lastName.isEmpty() || !firstName.isEmpty()) {
                    this.activity.prefs.setFullName(lastName + " " + firstName);
                }

                String userName = userObject.getString("display_name");
                if (!userName.isEmpty()) {
                    this.activity.prefs.editor.putString("user_name", userName);
                    this.activity.prefs.editor.commit();
                }

                // Set logged in
                this.activity.prefs.setLogin(true);

                String token = userObject.getString("sdr_token");
                this.activity.prefs.setAutologinToken(token);

                AppUtils.loadingController.dismissHud();
                // C'est où l'on associe un événement à Adjust
                AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
                Adjust.trackEvent(adjustEvent);

                // The normal path finishes the signup screen so Back does not return to it. The
                // purchase-without-account path opens MainActivity with its flag and leaves this
                // screen on the stack.
                if (!this.activity.isSubscriptionPurchaseNoAccount) {

                    Intent intentMain1 = new Intent(this.activity, MainActivity.class);
                    intentMain1.putExtra("isLoginAction", false);
                    this.activity.startActivity(intentMain1);
                    this.activity.finish();

                } else {

                    Intent intentMain2 = new Intent(this.activity, MainActivity.class);
                    intentMain2.putExtra("is_subscription_purchase_no_account", true);
                    this.activity.startActivity(intentMain2);
                }

            } else {

                // A non-200 status shows a generic French "something went wrong" dialog.
                AppUtils.loadingController.dismissHud();
                AppUtils.showPrettyDialog(this.activity, "Quelque chose a mal tourné\n.", "Oops!");
            }

        } catch (JSONException e) {
            // Parse errors are only printed, and the HUD stays up.
            e.printStackTrace();
        }
    }
}
