/*
 * Signup error listener that logs the error and closes the loading HUD. It shows no dialog, and
 * the activity passed in is not kept.
 */
package app.content;

import com.android.volley.VolleyLog;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.welvavia.app.ui.activities.SignupActivity;

import app.prefs.AppUtils;

public class SignupErrorListener implements Response.ErrorListener {

    public SignupErrorListener(SignupActivity signupActivity) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.d("", "Error: " + error);
        AppUtils.loadingController.dismissHud();
    }
}
