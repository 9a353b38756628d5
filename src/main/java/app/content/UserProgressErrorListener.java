/*
 * Volley error callback whose MainActivity argument is discarded, so it has no way to reach the
 * screen that issued the request.
 */
package app.content;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.welvavia.app.ui.activities.MainActivity;

/**
 * Its only action is passing the error text to VolleyLog.d. It makes no UI change.
 */
public class UserProgressErrorListener implements Response.ErrorListener {

    public UserProgressErrorListener(MainActivity mainActivity) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.d("","Error: "+error);
    }
}
