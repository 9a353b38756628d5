package app.ui.fragments;

import com.android.volley.VolleyError;

import app.prefs.AppUtils;

/**
 * Failure path for the story text request: logs the error and closes both loading indicators.
 */
public class ErrorListener implements c.a.c.l_2.a_2 {

    public ErrorListener(StoryTextFragment fragment) {
    }

    @Override
    public void a(VolleyError volleyError) {
        c.a.c.n_2.b("", c.a.b.a.a_2.z(volleyError, c.a.b.a.a_2.l("Error: ")));
        AppUtils.loadingController.dismiss();
        // Dismiss Progress Dialog
        AppUtils.dismissProgressDialog();

    }
}
