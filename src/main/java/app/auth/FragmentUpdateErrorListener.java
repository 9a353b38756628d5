/*
 * Volley error handler for RegistrationFragment.updateUserMeta. It logs the error message and
 * closes the progress dialog through AppUtils.dismissProgressDialog.
 */
package app.auth;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import app.prefs.AppUtils;

public class FragmentUpdateErrorListener implements Response.ErrorListener {
    public FragmentUpdateErrorListener(RegistrationFragment fragment) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.d("", "Error: " + error.getMessage());
        AppUtils.dismissProgressDialog();
    }
}
