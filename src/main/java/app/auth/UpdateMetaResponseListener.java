package app.auth;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.AppUtils;

public class UpdateMetaResponseListener implements Response.Listener<String> {
    public final RegistrationFragment fragment;
    public final String token;

    public UpdateMetaResponseListener(RegistrationFragment fragment, String token) {
        this.fragment = fragment;
        this.token = token;
    }

    @Override
    public void onResponse(String o) {
        String response = (String) o;
        AppUtils.dismissProgressDialog();

        try {
            JSONObject jObj = new JSONObject(response);
            if (jObj.getString("status").equalsIgnoreCase("ok")) {
                RegistrationFragment.fetchSubscriptions(fragment, token);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
