/*
 * Volley error listener that only writes the error to VolleyLog's debug log, prefixed with "Error:
 * ". The owning fragment is not kept.
 */
package app.ui.fragments;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

public class LogErrorListener implements Response.ErrorListener {
    public LogErrorListener(StoryDetailFragment owner) {
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        VolleyLog.d("", com.welvavia.app.utils.Snippets.appendTo(volleyError, com.welvavia.app.utils.Snippets.newBuilder("Error: ")));
    }
}
