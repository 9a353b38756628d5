/*
 * Handles the password-reset reply. The progress dialog is dismissed first. A "status" of "ok", in
 * any case, hides the email field and reset button, and any other status shows an error dialog. A
 * body that is not JSON or lacks "status" is only printed, leaving the form as it was.
 */
package app.content;

import android.view.View;

import com.android.volley.Response;
import com.welvavia.app.ui.activities.ResetPasswordActivity;

import app.prefs.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordResponseListener implements Response.Listener<String> {
    public final ResetPasswordActivity activity;

    public ResetPasswordResponseListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {

        AppUtils.dismissProgressDialog();
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString("status")
                    .equalsIgnoreCase("ok")) {
                activity.emailField.setVisibility(View.GONE);
                activity.resetButton.setVisibility(View.GONE);
            } else {
                AppUtils.showPrettyDialog(activity, "Votre email n'est pas correct. Veuillez la saisir à nouveau s'il vous plait ?", "Oops !");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
