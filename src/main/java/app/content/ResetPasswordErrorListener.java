/*
 * Error listener for the password reset request. Whatever the error is, network failures included,
 * it closes the progress dialog and shows a French dialog saying the e-mail is not correct and
 * asking the user to enter it again.
 */
package app.content;

import com.android.volley.VolleyLog;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.welvavia.app.ui.activities.ResetPasswordActivity;

import app.prefs.AppUtils;

public class ResetPasswordErrorListener implements Response.ErrorListener {

    public final ResetPasswordActivity activity;

    public ResetPasswordErrorListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onErrorResponse(VolleyError error) {

        VolleyLog.d("", "Error: " + error);
        AppUtils.dismissProgressDialog();
        // The message is the same for every error type.
        AppUtils.showPrettyDialog(this.activity, "Votre email n'est pas correct. Veuillez la saisir à nouveau s'il vous plait ?", "Oops !");

    }
}
