/*
 * Moves registration forward once the server hands out a nonce. On status "ok" it calls
 * BaseActivity.registerUser with the reply's nonce plus the email, password and display name
 * captured at construction.
 */
package app.auth;

import com.android.volley.Response;

import com.welvavia.app.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.AppUtils;

public class NonceResponseListener  implements Response.Listener<String> {
    public final BaseActivity activity;
    public final String email, password, displayName;

    public NonceResponseListener(BaseActivity activity, String email, String password, String displayName) {
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.displayName = displayName;
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject jObj = new JSONObject(response);

            // A non-ok status ends the flow without a message. A reply that is not JSON or lacks a
            // key calls AppUtils.showErrorAndReset instead.
            if (jObj.getString("status").equalsIgnoreCase("ok")) {
                BaseActivity.registerUser(activity, email, password, jObj.getString("nonce"), displayName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showErrorAndReset();
        }
    }
}
