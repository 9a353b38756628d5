package app.auth;

import com.android.volley.VolleyError;
import com.welvavia.app.base.BaseActivity;

import app.prefs.AppUtils;

public class RegistrationErrorListener implements c.a.c.l_2.a_2 {
    public RegistrationErrorListener(BaseActivity activity) {
    }

    @Override
    public void a(VolleyError error) {
        c.a.c.n_2.b("", "Error: " + error.getMessage());
        AppUtils.loadingController.b();
    }
}
