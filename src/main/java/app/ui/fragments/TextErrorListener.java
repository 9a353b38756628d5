/*
 * Volley error callback for the story text request; it needs no state of its own, since both
 * indicators it closes are reached through static AppUtils members.
 */
package app.ui.fragments;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import app.prefs.AppUtils;

/**
 * Failure path for the story text request: logs the error and closes both loading indicators.
 */
public class TextErrorListener implements Response.ErrorListener {

    public TextErrorListener(StoryTextFragment fragment) {
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // The debug line reads "Error: " followed by the error's toString.
        VolleyLog.d("", com.welvavia.app.utils.Snippets.appendTo(volleyError, com.welvavia.app.utils.Snippets.newBuilder("Error: ")));
        AppUtils.loadingController.dismiss();
        // Dismiss Progress Dialog
        AppUtils.dismissProgressDialog();

    }
}
