package app.auth;

import com.android.volley.VolleyError;
import com.welvavia.app.base.BaseActivity;

import app.prefs.AppUtils;

public class UserInfoErrorListener implements c.a.c.l_2.a_2 {
    public UserInfoErrorListener(BaseActivity activity) {
    }

    @Override
    public void a(VolleyError error) {
        c.a.c.n_2.b("", "Error: " + error.getMessage());
        AppUtils.dismissProgressDialog();
    }
}
