package app.auth;

import app.prefs.AppUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class NonceErrorListener2 implements Response.ErrorListener {
    /**
     * The fragment argument is ignored; this listener keeps no state.
     */
    public NonceErrorListener2(RegistrationFragment activity) {}

    @Override
    public void onErrorResponse(VolleyError error) {
        c.a.c.n_2.b("", "Error: " + error);
        // Closes the dialog on any network failure.
        AppUtils.dismissProgressDialog();
    }
}
