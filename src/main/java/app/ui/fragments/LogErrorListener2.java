package app.ui.fragments;

import com.android.volley.VolleyError;

/**
 * Logs the network error only; unlike ErrorListener it closes no loading indicator.
 */
public class LogErrorListener2 implements c.a.c.l_2.a_2 {
    public LogErrorListener2 (HomeFragment fragment) {}

    @Override
    public void a(VolleyError volleyError) {
        c.a.c.n_2.b("", c.a.b.a.a_2.z(volleyError, c.a.b.a.a_2.l("Error: ")));

    }
}
