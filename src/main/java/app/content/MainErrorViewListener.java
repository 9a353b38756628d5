/*
 * Volley error listener for the main screen. It shows the activity's error view for each of the
 * six Volley error types it tests, and only logs any other error. Each error is logged once on
 * entry, and unmatched errors are logged a second time.
 */
package app.content;

import android.util.Log;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.welvavia.app.ui.activities.MainActivity;

public class MainErrorViewListener implements Response.ErrorListener {

    public final MainActivity activity;

    public MainErrorViewListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        Log.e("Deeeeeep", "Error: " + error);

        // In Volley, NoConnectionError is a subclass of NetworkError, so no-connection errors are
        // caught by this first test.
        if (error instanceof NetworkError) {
            this.activity.errorView.setVisibility(View.VISIBLE);

        } else if (error instanceof ServerError) {
            this.activity.errorView.setVisibility(View.VISIBLE);

        } else if (error instanceof AuthFailureError) {
            this.activity.errorView.setVisibility(View.VISIBLE);

        } else if (error instanceof ParseError) {
            this.activity.errorView.setVisibility(View.VISIBLE);

        } else if (error instanceof NoConnectionError) {
            this.activity.errorView.setVisibility(View.VISIBLE);

        } else if (error instanceof TimeoutError) {
            this.activity.errorView.setVisibility(View.VISIBLE);

        } else {
            Log.e("Deeeeeep", "Error: " + error);
        }
    }
}
