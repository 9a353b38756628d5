/*
 * Volley error callback that logs the failure text and clears the shared progress dialog from
 * AppUtils. Because that dialog is not cancelable, this call is what frees the screen after a
 * failed request.
 */
package app.auth;

import app.prefs.AppUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

public class FragmentCookieErrorListener implements Response.ErrorListener {

    /**
     * The fragment argument is ignored; this listener keeps no state.
     */
    public FragmentCookieErrorListener(RegistrationFragment fragment) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.d("", "Error: " + error);


        // Closes the dialog on any network failure.
        AppUtils.dismissProgressDialog();

    }
}
