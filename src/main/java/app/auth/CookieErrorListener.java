/*
 * Handles a failed Volley request by logging the error message at debug level and dismissing the
 * shared progress dialog; the constructor ignores its activity.
 */
package app.auth;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.welvavia.app.base.BaseActivity;

import app.prefs.AppUtils;

public class CookieErrorListener implements Response.ErrorListener {
    public CookieErrorListener(BaseActivity activity) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.d("", "Error: " + error.getMessage());
        AppUtils.dismissProgressDialog();
    }
}
