package app.auth;

import com.welvavia.app.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountStatusListener implements c.a.c.l_2.b_2 {
    public final BaseActivity activity;
    public final String token;

    public AccountStatusListener(BaseActivity activity, String token) {
        this.activity = activity;
        this.token = token;
    }

    @Override
    public void a(Object o) {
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
