/*
 * Validates the reset form on click and, when the email passes, sends it as user_login in a GET to
 * the password-retrieval endpoint through Volley. The email is copied into ResetPasswordActivity
 * first. Replies go to ResetPasswordResponseListener or ResetPasswordErrorListener.
 */
package app.content;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.welvavia.app.ui.activities.ResetPasswordActivity;
import com.welvavia.app.utils.StoryApplication;

import app.prefs.AppUtils;

/**
 * Click listener for password reset
 */
public final class ResetPasswordClickListener implements View.OnClickListener {

    public final ResetPasswordActivity resetActivity;

    public ResetPasswordClickListener(ResetPasswordActivity resetActivity) {
        this.resetActivity = resetActivity;
    }

    @Override
    public final void onClick(View view) {

        resetActivity.email = resetActivity.emailField.getText().toString();

        Bundle bundle = new Bundle();
        // The analytics event is logged on every click, before validation, so invalid attempts are
        // counted too.
        resetActivity.mFirebaseAnalytics.logEvent("ResetPasswordButtonClick", bundle);

        boolean isAuthOk = true;
        // Only the first failing check shows a dialog: an empty email is reported before a
        // malformed one.
        if (resetActivity.email.equalsIgnoreCase("")) {
            String message = "Vous avez oubli\u00e9 d'entrer votre email.";
            AppUtils.showPrettyDialog(resetActivity, message, "Oops!");
            isAuthOk = false;
        } else if (!AppUtils.isValidEmail(resetActivity.email)) {
            String message = "Vous avez oubli\u00e9 d'entrer un  email valide.";
            AppUtils.showPrettyDialog(resetActivity, message, "Oops!");
            isAuthOk = false;
        }
        if (isAuthOk) {
            final String email = resetActivity.email;
            Cache cache = StoryApplication.getInstance().getRequestQueue().getCache();
            final String RESET_PASS_URL = "https://app.example/mobileapi/user/retrieve_password/?";
            com.welvavia.app.utils.Snippets.invalidateAndGetQueue(cache, RESET_PASS_URL, true).getCache().remove(RESET_PASS_URL);

            AppUtils.showProgressDialog(resetActivity);
            String url = RESET_PASS_URL + "user_login=" + Uri.encode(email);
            StringRequest passwordResetRequest = new StringRequest(Request.Method.GET,
                    url.replace(" ", "%20"),
                    new ResetPasswordResponseListener(this.resetActivity),
                    new ResetPasswordErrorListener(this.resetActivity));

            // The initial timeout is 5000 ms, with Volley's default retry count and backoff.
            passwordResetRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The request goes to Snippets.addAndGetQueue under tag string_req_pos; the returned
            // queue's cache then fully expires the entry for the bare reset URL.
            com.welvavia.app.utils.Snippets.addAndGetQueue(passwordResetRequest, "string_req_pos").getCache().invalidate(RESET_PASS_URL, true);
        }
    }
}
