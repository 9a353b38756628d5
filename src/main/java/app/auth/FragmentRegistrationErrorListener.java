/*
 * Volley error handler for RegistrationFragment.fetchSubscriptions. It logs the error message and
 * closes the loading HUD through AppUtils.loadingController.
 */
package app.auth;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import app.prefs.AppUtils;

public class FragmentRegistrationErrorListener implements Response.ErrorListener {
    public FragmentRegistrationErrorListener(RegistrationFragment fragment) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // VolleyLog.d writes only when Volley's debug logging is enabled.
        VolleyLog.d("", "Error: " + error.getMessage());
        AppUtils.loadingController.dismissHud();
    }
}
