package app.content;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.welvavia.app.ui.activities.ResetPasswordActivity;
import com.welvavia.app.utils.StoryApplication;

import app.prefs.AppUtils;

/**
 * Click listener for password reset
 */
public final class ResetPasswordClickListener implements View.OnClickListener {

    public final ResetPasswordActivity resetActivity;

    public ResetPasswordClickListener(ResetPasswordActivity resetActivity2) {
        this.resetActivity = resetActivity2;
    }

    @Override
    public final void onClick(View view) {

        resetActivity.pendingEmail = resetActivity.emailField.getText().toString();

        Bundle bundle = new Bundle();
        resetActivity.analytics.a("ResetPasswordButtonClick", bundle);

        boolean isAuthOk = true;
        if (resetActivity.pendingEmail.equalsIgnoreCase("")) {
            String message = "Vous avez oubli\u00e9 d'entrer votre email.";
            AppUtils.showPrettyDialog(resetActivity, message, "Oops!");
            isAuthOk = false;
        } else if (!AppUtils.isValidEmail(resetActivity.pendingEmail)) {
            String message = "Vous avez oubli\u00e9 d'entrer un  email valide.";
            AppUtils.showPrettyDialog(resetActivity, message, "Oops!");
            isAuthOk = false;
        }
        if (isAuthOk) {
            final String email = resetActivity.pendingEmail;
            c.a.c.a_2 cache = StoryApplication.getInstance().getRequestQueue().e;
            c.b.a.b_2 dialog = AppUtils.loadingDialog;
            final String RESET_PASS_URL = "https://app.example/mobileapi/user/retrieve_password/?";
            ((c.a.c.p.d_2) c.a.b.a.a_2.u((c.a.c.p.d_2) cache, RESET_PASS_URL, true).e).m(RESET_PASS_URL);

            AppUtils.showProgressDialog(resetActivity);
            String url = RESET_PASS_URL + "user_login=" + Uri.encode(email);
            // Method 0 is GET
            c.a.c.p.i_2 passwordResetRequest = new c.a.c.p.i_2(0,
                    url.replace(" ", "%20"),
                    new ResetPasswordResponseListener(this.resetActivity),
                    new ResetPasswordErrorListener(this.resetActivity));

            passwordResetRequest.t = new c.a.c.d_2(5000, 1, 1.0f);
            ((c.a.c.p.d_2) c.a.b.a.a_2.v(passwordResetRequest, "string_req_pos").e).e(RESET_PASS_URL, true);
        }
    }
}
