package app.content;

import com.android.volley.Response;
import com.welvavia.app.ui.activities.SignupActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.AppUtils;

/**
 * Handles the nonce response. On "OK" it passes the nonce, plus the e-mail and password stored on
 * the activity, to registration.
 */
public class SignupNonceResponseListener implements Response.Listener<String> {

    public final SignupActivity activity;

    public SignupNonceResponseListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(response);
            String status = jsonobject.getString("status");

            if (status.equalsIgnoreCase("OK")) {
                String nonce = jsonobject.getString("nonce");

                SignupActivity.registerUser(this.activity, nonce, this.activity.email, this.activity.password);

            } else {
                // Any other status calls loadingController.dismissHud() and the error/reset flow. A parse
                // failure is only printed.
                AppUtils.loadingController.dismissHud();
                AppUtils.showErrorAndReset();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
