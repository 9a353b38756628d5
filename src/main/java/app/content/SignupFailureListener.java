package app.content;

import com.android.volley.VolleyLog;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.welvavia.app.ui.activities.SignupActivity;

import app.prefs.AppUtils;

/**
 * Signup error listener. It passes the error text to VolleyLog.d and calls loadingController.dismissHud().
 */
public class SignupFailureListener implements Response.ErrorListener {

    public SignupFailureListener(SignupActivity signupActivity) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.d("", "Error: " + error);
        AppUtils.loadingController.dismissHud();
    }
}
