package app.content;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.welvavia.app.ui.activities.SignupActivity;

import app.prefs.AppUtils;

public class SignupErrorListener implements Response.ErrorListener {

    public SignupErrorListener(SignupActivity signupActivity) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        c.a.c.n_2.b("", "Error: " + error);
        AppUtils.loadingController.b();
    }
}
