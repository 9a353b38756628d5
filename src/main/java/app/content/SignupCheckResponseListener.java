package app.content;

import com.android.volley.Response;
import com.welvavia.app.ui.activities.SignupActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.AppUtils;

/**
 * Handles the signup check. Status "OK" (any case) goes on to fetch subscriptions for the given
 * email.
 */
public class SignupCheckResponseListener implements Response.Listener {

    public final SignupActivity activity;
    public final String email;

    public SignupCheckResponseListener(SignupActivity activity, final String email) {
        this.activity = activity;
        this.email = email;
    }

    @Override
    public void onResponse(Object response) {
        String responseJson = (String) response;
        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(responseJson);
            String status = jsonobject.getString("status");

            if (status.equalsIgnoreCase("OK")) {
                SignupActivity.fetchSubscriptions(this.activity, this.email);

            } else {
                // Any other status calls loadingController.dismissHud() and the error/reset flow. A missing
                // "status" takes the same flow.
                AppUtils.loadingController.dismissHud();
                AppUtils.showErrorAndReset();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showErrorAndReset();
        }
    }
}
