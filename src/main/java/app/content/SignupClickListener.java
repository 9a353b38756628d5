/*
 * Handles the sign-up button. The name, email and password fields are copied into the activity and
 * checked in a fixed order, with a dialog for the first rule that fails. Only when all checks pass
 * are the keyboard hidden and a registration nonce requested. The nonce reply goes to
 * SignupNonceResponseListener and failures go to SignupFailureListener, both bound to the same
 * activity. An analytics event is logged on every click, whether or not validation passed.
 */
package app.content;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.welvavia.app.ui.activities.SignupActivity;
import com.welvavia.app.utils.StoryApplication;

import app.prefs.AppUtils;

/**
 * Applies validation to provided fields
 **/
public final class SignupClickListener implements View.OnClickListener {
    public final SignupActivity activity;

    public SignupClickListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Fields are copied before validation, so the activity holds the entered values even when
        // a check fails.
        activity.email = activity.emailField.getText().toString();
        activity.password = activity.passwordField.getText().toString();
        activity.name = activity.nameField.getText().toString();

        boolean validated = true;

        // Checks stop at the first failure, in this order: terms, name, empty email, email format,
        // password. For example, an unchecked box with all fields empty shows only the terms
        // message.
        if (!activity.termsCheckBox.isChecked()) {
            AppUtils.showPrettyDialog(activity, "Merci d'accepter nos Conditions Générales d'Utilisation et de Vente pour créer un compte utilisateur.", "Oops!");
            validated = false;
        } else if (activity.name.equalsIgnoreCase("")) {
            AppUtils.showPrettyDialog(activity, "Vous avez oubliè d'entrer votre name.", "Oops!");
            validated = false;
        } else if (activity.email.equalsIgnoreCase("")) {
            AppUtils.showPrettyDialog(activity, "Vous avez oubliè d'entrer votre email.", "Oops!");
            validated = false;
        } else if (!AppUtils.isValidEmail(activity.email)) {
            AppUtils.showPrettyDialog(activity, "Vous avez oubliè d'entrer votre valide email.", "Oops!");
            validated = false;
        } else if (activity.password.equalsIgnoreCase("")) {
            AppUtils.showPrettyDialog(activity, "Vous avez oubliè de saisir votre passe.", "Oops!");
            validated = false;
        }
        if (validated) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            requestNonce();
        }

        Bundle params = new Bundle();
        activity.mFirebaseAnalytics.logEvent("ValidationCreateAccountButtonClick", params);
    }

    private void requestNonce() {
        Cache cache = StoryApplication.getInstance().getRequestQueue().getCache();

        // The nonce URL's cache entry is removed before the request and invalidated again after
        // queueing, so a fresh nonce is fetched instead of a cached one.
        com.welvavia.app.utils.Snippets.invalidateAndGetQueue(cache,
                "https://dreams.example/mobileapi/get_nonce/?controller=user&method=register", true).getCache()
                .remove("https://dreams.example/mobileapi/get_nonce/?controller=user&method=register");
        AppUtils.showLoadingMessage();

        StringRequest nonceRequest = new StringRequest(Request.Method.GET,
                "https://dreams.example/mobileapi/get_nonce/?controller=user&method=register",
                new SignupNonceResponseListener(activity), new SignupFailureListener(activity));
        // Each attempt times out after 5 seconds, with Volley's default retry count and backoff
        // multiplier.
        nonceRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // queues the request, then invalidates the cached entry for the nonce URL
        com.welvavia.app.utils.Snippets.addAndGetQueue(nonceRequest, "string_req_pos").getCache()
                .invalidate("https://dreams.example/mobileapi/get_nonce/?controller=user&method=register", true);
    }
}
