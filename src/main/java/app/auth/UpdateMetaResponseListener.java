package app.auth;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.AppUtils;

public class UpdateMetaResponseListener implements c.a.c.l_2.b_2 {
    public final RegistrationFragment fragment;
    public final String token;

    public UpdateMetaResponseListener(RegistrationFragment fragment, String token) {
        this.fragment = fragment;
        this.token = token;
    }

    @Override
    public void a(Object o) {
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
