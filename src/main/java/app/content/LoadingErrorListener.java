package app.content;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.welvavia.app.ui.activities.CheckoutActivity;

import app.prefs.AppUtils;

/** Logs server error requests onto Logcat */
public class LoadingErrorListener implements Response.ErrorListener {
    public LoadingErrorListener(CheckoutActivity activity) {
    }

    /**
     * The activity is ignored. Every error is logged, then loadingController.dismissHud() is called.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.d("", com.welvavia.app.utils.Snippets.appendTo(error, com.welvavia.app.utils.Snippets.newBuilder("Error: ")));
        AppUtils.loadingController.dismissHud();
    }
}
