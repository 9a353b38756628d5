/*
 * Volley error callback that passes the error and a builder started with "Error: " to
 * Snippets.appendTo, then logs the result with VolleyLog.d. The HomeFragment argument is dropped.
 */
package app.ui.fragments;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

/**
 * Logs the network error only; unlike TextErrorListener it closes no loading indicator.
 */
public class LikesErrorListener implements Response.ErrorListener {
    public LikesErrorListener (HomeFragment fragment) {}

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        VolleyLog.d("", com.welvavia.app.utils.Snippets.appendTo(volleyError, com.welvavia.app.utils.Snippets.newBuilder("Error: ")));

    }
}
