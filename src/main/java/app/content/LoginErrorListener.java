package app.content;

import com.android.volley.VolleyLog;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.welvavia.app.ui.activities.LoginActivity;

import app.prefs.AppUtils;

/**
 * Login error listener. It only calls loadingController.dismissHud(); the credentials dialog comes from the
 * response listener.
 */
public class LoginErrorListener implements Response.ErrorListener {

    public LoginErrorListener(LoginActivity loginActivity) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.d("", "Error: " + error);
        AppUtils.loadingController.dismissHud();

    }
}
