package app.auth;

import com.android.volley.VolleyError;

import app.prefs.AppUtils;

public class FragmentRegistrationErrorListener implements c.a.c.l_2.a_2 {
    public FragmentRegistrationErrorListener(RegistrationFragment fragment) {
    }

    @Override
    public void a(VolleyError error) {
        c.a.c.n_2.b("", "Error: " + error.getMessage());
        AppUtils.loadingController.b();
    }
}
