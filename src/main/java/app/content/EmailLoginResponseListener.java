/*
 * Parses the email login response for LoginActivity and, on success, copies the user's profile
 * fields into activity.prefs before opening MainActivity. The writes follow response order:
 * subscription flag, email, full name, display name, login flag, autologin token, user id, then
 * the fixed-token flag. Each editor commit comes right after its put. Both failure paths close the
 * HUD with dismissHud and show a dialog on the activity, while success closes it with
 * dismissHudNow before navigating.
 */
package app.content;

import android.content.Intent;

import com.android.volley.Response;
import com.welvavia.app.ui.activities.LoginActivity;
import com.welvavia.app.ui.activities.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.AppUtils;

/**
 * Handles the login response. Only status "200 OK" (any case) logs the user in; any other status
 * shows the invalid-credentials dialog.
 */
public class EmailLoginResponseListener implements Response.Listener {

    /**
     * Supplies the prefs that are written and the context MainActivity is started from; its
     * isSubscriptionPurchaseNoAccount flag chooses the navigation.
     */
    public final LoginActivity activity;

    public EmailLoginResponseListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Object response) {
        // The listener is declared without a type argument, so the body arrives as Object and is
        // cast to String here.
        String responseJson = (String) response;

        JSONObject jsonobject;

        try {
            jsonobject = new JSONObject(responseJson);
            String status = jsonobject.getString("status");

            if (status.equalsIgnoreCase("200 OK")) {
                // Each getter throws JSONException on a missing key. The catch then calls
                // loadingController.dismissHud() without setting the login flag, but fields read before the
                // missing key stay stored.
                JSONObject userObject = jsonobject.getJSONObject("user");

                JSONObject subscriptionObject = userObject.getJSONObject("subscription");
                // getBoolean also accepts the strings "true" and "false" in any case, not only
                // JSON booleans.
                boolean isSub = subscriptionObject.getBoolean("active");
                activity.prefs.setSubscription(isSub);

                String email = userObject.getString("email");
                // Empty values are not written, so an email stored earlier is kept.
                if (!email.isEmpty()) {
                    activity.prefs.editor.putString("user_email", email);
                    activity.prefs.editor.commit();
                }

                String lastName = userObject.getString("last_name");
                String firstName = userObject.getString("first_name");

                // Stored as "last first": "Dupont" and "Marie" give "Dupont Marie". When only one
                // name is present, a leading or trailing space remains.
                if (!lastName.isEmpty() || !firstName.isEmpty()) {
                    activity.prefs.setFullName(lastName + " " + firstName);
                }

                String userName = userObject.getString("display_name");

                if (!userName.isEmpty()) {
                    activity.prefs.editor.putString("user_name", userName);
                    activity.prefs.editor.commit();
                }


                // Set logged in
                activity.prefs.setLogin(true);

                // These keys are read after setLogin(true). If either one is missing, the catch
                // runs with the login flag already true.
                String token = userObject.getString("sdr_token");
                activity.prefs.setAutologinToken(token);

                String id = userObject.getString("id");

                activity.prefs.editor.putString("userId", id);
                activity.prefs.editor.commit();

                activity.prefs.setFixSdrToken(true);

                AppUtils.loadingController.dismissHudNow();

                // A normal login finishes this activity. A subscription purchase without an
                // account keeps it on the back stack while MainActivity opens.
                if (!activity.isSubscriptionPurchaseNoAccount) {
                    Intent intentMain1 = new Intent(activity, MainActivity.class);
                    // Each intent carries only one extra: isLoginAction on a normal login, or
                    // is_subscription_purchase_no_account on the purchase path.
                    intentMain1.putExtra("isLoginAction", true);
                    activity.startActivity(intentMain1);
                    activity.finish();
                } else {
                    Intent intentMain3 = new Intent(activity, MainActivity.class);
                    intentMain3.putExtra("is_subscription_purchase_no_account", true);
                    activity.startActivity(intentMain3);
                }
            } else {
                AppUtils.loadingController.dismissHud();
                AppUtils.showPrettyDialog(activity, "Vos identifiants ne sont pas corrects. Pouvez-vous les saisir à nouveau s'il vous plait ?", "Oops !");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.loadingController.dismissHud();
            AppUtils.showPrettyDialog(activity, "Quelque chose a mal tourné\n.", "Oops!");
        }
    }
}
