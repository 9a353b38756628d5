package app.auth;

import com.android.volley.Response;

import com.welvavia.app.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountStatusListener implements Response.Listener<String> {
    public final BaseActivity activity;
    public final String token;

    public AccountStatusListener(BaseActivity activity, String token) {
        this.activity = activity;
        this.token = token;
    }

    @Override
    public void onResponse(String o) {
        String response = (String) o;
        try {
            JSONObject jObj = new JSONObject(response);

            if (jObj.getString("status").equalsIgnoreCase("ok")) {
                BaseActivity.fetchSubscriptions(activity, token);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
