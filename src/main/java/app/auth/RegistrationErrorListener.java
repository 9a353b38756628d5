/*
 * Stateless Volley error handler. It logs the error message at Volley debug level and closes the
 * loading HUD through AppUtils.loadingController.
 */
package app.auth;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.welvavia.app.base.BaseActivity;

import app.prefs.AppUtils;

public class RegistrationErrorListener implements Response.ErrorListener {
    public RegistrationErrorListener(BaseActivity activity) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.d("", "Error: " + error.getMessage());
        AppUtils.loadingController.dismissHud();
    }
}
