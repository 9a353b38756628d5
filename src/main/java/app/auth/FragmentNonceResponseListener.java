package app.auth;

import app.prefs.AppUtils;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentNonceResponseListener implements Response.Listener {
    public final RegistrationFragment activity;
    public final String email,password,deviceId;
    public FragmentNonceResponseListener(RegistrationFragment activity, String email , String password , String deviceId) {
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.deviceId = deviceId;
    }

    @Override
    public void onResponse(Object response) {
        String strResponse = (String) response;
        // Dismissed before parsing, so the dialog closes whatever the response holds.
        AppUtils.dismissProgressDialog();

        try {
            JSONObject jsonObject = new JSONObject(strResponse);
            String apiStatus = jsonObject.getString("status");
            if (apiStatus.equalsIgnoreCase("ok")) {
                String nonce = jsonObject.getString("nonce");
                // Reached only when status equals "ok", ignoring case; any other status ends the
                // request silently. A missing "status" or "nonce" key is caught below and only
                // logged.
                RegistrationFragment.registerUser(activity,email, password, nonce,deviceId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
