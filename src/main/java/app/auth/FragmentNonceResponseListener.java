/*
 * Receives the nonce response and goes on to RegistrationFragment.registerUser. It passes the
 * nonce together with the email, password and display name that were fixed when the listener was
 * built.
 */
package app.auth;

import app.prefs.AppUtils;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentNonceResponseListener implements Response.Listener<String> {
    public final RegistrationFragment fragment;
    /**
     * Final and set only by the constructor, so form edits made after the listener was created
     * never reach registerUser.
     */
    public final String email,password,displayName;
    public FragmentNonceResponseListener(RegistrationFragment fragment, String email , String password , String displayName) {
        this.fragment = fragment;
        this.email = email;
        this.password = password;
        this.displayName = displayName;
    }

    @Override
    public void onResponse(String response) {
        // Dismissed before parsing, so the dialog closes whatever the response holds.
        AppUtils.dismissProgressDialog();

        try {
            JSONObject jsonObject = new JSONObject(response);
            String apiStatus = jsonObject.getString("status");
            if (apiStatus.equalsIgnoreCase("ok")) {
                String nonce = jsonObject.getString("nonce");
                // Reached only when status equals "ok", ignoring case; any other status ends the
                // request silently. A missing "status" or "nonce" key is caught below and only
                // logged.
                RegistrationFragment.registerUser(fragment,email, password, nonce,displayName);
            }
        } catch (JSONException e) {
            // Only the stack trace is printed; the dialog is already closed, so the user sees no
            // message.
            e.printStackTrace();
        }
    }
}
