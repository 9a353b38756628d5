/*
 * Validates the login form on click and, if the email and password pass, sends them as a POST to
 * the login endpoint through Volley. The fields are copied into the LoginActivity first, so it
 * keeps the last entered values even when validation fails. Replies go to
 * EmailLoginResponseListener or LoginErrorListener.
 */
package app.content;

import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.welvavia.app.ui.activities.LoginActivity;
import com.welvavia.app.utils.StoryApplication;

import app.prefs.AppUtils;

/**
 * Click listener for the login form
 */
public final class LoginClickListener implements View.OnClickListener {

    public final LoginActivity loginActivity;

    public LoginClickListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public final void onClick(View view) {

        loginActivity.email = loginActivity.emailField.getText().toString();
        loginActivity.password = loginActivity.passwordField.getText().toString();

        // The else-if chain shows only the first failing check: empty email, then malformed email,
        // then empty password.
        boolean isAuthOk = true;
        String title = "Alert!";
        if (loginActivity.email.equalsIgnoreCase("")) {
            String message = "Merci de saisir une adresse email valide.";
            AppUtils.showPrettyDialog(loginActivity, message,title);
            isAuthOk = false;
        } else if (!AppUtils.isValidEmail(loginActivity.email)) {
            String message = "Merci de saisir une adresse email valide.";
            AppUtils.showPrettyDialog(loginActivity, message, title);
            isAuthOk = false;
        } else if (loginActivity.password.equalsIgnoreCase("")) {
            String message = "Vous avez oubli\u00e8 de saisir votre passe";
            AppUtils.showPrettyDialog(loginActivity, message, title);
            isAuthOk = false;
        }
        if (isAuthOk) {
            loginActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            final String email = loginActivity.email;
            final String password = loginActivity.password;
            Cache cache = StoryApplication.getInstance().getRequestQueue().getCache();
            final String LOGIN_REQUEST_URL = "https://app.example/wp-json/app/v1/customer/login?";
            com.welvavia.app.utils.Snippets.invalidateAndGetQueue(cache, LOGIN_REQUEST_URL, true).getCache().remove(LOGIN_REQUEST_URL);
            AppUtils.showLoadingMessage();
            StringRequest loginRequest = new StringRequest(Request.Method.POST,
                    (LOGIN_REQUEST_URL + "email=" + Uri.encode(email) + "&password=" + Uri.encode(password))
                            .replace(" ", "%20"),
                    new EmailLoginResponseListener(this.loginActivity),
                    new LoginErrorListener(this.loginActivity));

            // The first attempt times out after 5000 ms; the retry count and backoff multiplier
            // are Volley's defaults.
            loginRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The request goes to Snippets.addAndGetQueue with tag string_req_pos, and the
            // returned queue's cache then fully expires the entry keyed by the bare login URL.
            com.welvavia.app.utils.Snippets.addAndGetQueue(loginRequest, "string_req_pos").getCache().invalidate(LOGIN_REQUEST_URL, true);
        }

    }
}
