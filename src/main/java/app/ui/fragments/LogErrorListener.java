package app.ui.fragments;

import com.android.volley.VolleyError;

/**
 * Only logs the error. No retry or user feedback follows.
 */
public class LogErrorListener implements c.a.c.l_2.a_2 {
    public LogErrorListener(StoryDetailFragment owner) {
    }

    @Override
    public void a(VolleyError volleyError) {
        c.a.c.n_2.b("", c.a.b.a.a_2.z(volleyError, c.a.b.a.a_2.l("Error: ")));
    }
}
