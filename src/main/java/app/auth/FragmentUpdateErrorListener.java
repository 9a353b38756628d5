package app.auth;

import com.android.volley.VolleyError;

import app.prefs.AppUtils;

public class FragmentUpdateErrorListener implements c.a.c.l_2.a_2 {
    public FragmentUpdateErrorListener(RegistrationFragment fragment) {
    }

    @Override
    public void a(VolleyError error) {
        c.a.c.n_2.b("", "Error: " + error.getMessage());
        AppUtils.dismissProgressDialog();
    }
}
