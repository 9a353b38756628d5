package app.content;

import com.android.volley.Response;
import com.welvavia.app.ui.activities.SignupActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.AppUtils;

/**
 * Handles the signup check. Status "OK" (any case) goes on to fetch subscriptions for the given
 * user id.
 */
public class SignupCheckResponseListener implements Response.Listener<String> {

    public final SignupActivity activity;
    public final String userId;

    public SignupCheckResponseListener(SignupActivity activity, final String userId) {
        this.activity = activity;
        this.userId = userId;
    }

    @Override
    public void onResponse(String response) {
        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(response);
            String status = jsonobject.getString("status");

            if (status.equalsIgnoreCase("OK")) {
                SignupActivity.fetchSubscriptions(this.activity, this.userId);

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
