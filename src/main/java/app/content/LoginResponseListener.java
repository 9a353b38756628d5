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
        String userName;
        String userId;

        try {
            JSONObject jsonObject = new JSONObject(responseString);
            if (jsonObject.getString("status").equalsIgnoreCase("200 OK")) {
                JSONObject fragObject = jsonObject.getJSONObject("user");

                // A missing "subscription" or "active" throws before anything is stored.
                JSONObject subscriptionObject = fragObject.getJSONObject("subscription");
                activity.account.setSubscription(subscriptionObject.getBoolean("active"));
                userName = fragObject.getString("email");
                // An empty email keeps the previously stored value.
                if (!userName.isEmpty()) {
                    activity.account.editor.putString("user_email", userName);
                    activity.account.editor.commit();
                }
                String uName = fragObject.getString("last_name");
                String uName2 = fragObject.getString("first_name");
                // Last name comes first, then a space. With last "Durand" and first "", the stored
                // name is "Durand ".
                if (!uName.isEmpty() || !uName2.isEmpty()) {
                    activity.account.setUserName(uName + " " + uName2);
                }
                userId = fragObject.getString("display_name");
                if (!userId.isEmpty()) {
                    activity.account.editor.putString("user_name", userId);
                    activity.account.editor.commit();
                }

                // The login flag is set before "sdr_token" is read, so a missing token leaves
                // login true with no token saved.
                activity.account.setLogin(true);

                String auth = fragObject.getString("sdr_token");
                activity.account.setAutologinToken(auth);

                AppUtils.loadingController.dismissHud();

                // Finishing checkout keeps it off the back stack.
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
