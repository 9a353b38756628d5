/*
 * Continues a sign-in chain from a Volley string reply. When the JSON status is "ok" in any letter
 * case, it calls BaseActivity.fetchSubscriptions for the user id given at construction.
 */
package app.auth;

import com.android.volley.Response;

import com.welvavia.app.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountStatusListener implements Response.Listener<String> {
    public final BaseActivity activity;
    public final String userId;

    public AccountStatusListener(BaseActivity activity, String userId) {
        this.activity = activity;
        this.userId = userId;
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject jObj = new JSONObject(response);

            // Any other status stops the chain here with no message. So does a reply that is not
            // JSON or lacks "status", which only prints a stack trace.
            if (jObj.getString("status").equalsIgnoreCase("ok")) {
                BaseActivity.fetchSubscriptions(activity, userId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
