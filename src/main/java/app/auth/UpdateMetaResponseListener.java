/*
 * Fragment-side step after RegistrationFragment.updateUserMeta. It closes the progress dialog and,
 * on status "ok", starts fetchSubscriptions for the user id captured when the request was built.
 */
package app.auth;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.AppUtils;

public class UpdateMetaResponseListener implements Response.Listener<String> {
    public final RegistrationFragment fragment;
    public final String userId;

    public UpdateMetaResponseListener(RegistrationFragment fragment, String userId) {
        this.fragment = fragment;
        this.userId = userId;
    }

    @Override
    public void onResponse(String response) {
        // Dismissed before parsing, so the dialog closes on every reply; fetchSubscriptions then
        // opens its own.
        AppUtils.dismissProgressDialog();

        try {
            JSONObject jObj = new JSONObject(response);
            if (jObj.getString("status").equalsIgnoreCase("ok")) {
                RegistrationFragment.fetchSubscriptions(fragment, userId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
