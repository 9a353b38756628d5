/*
 * Volley error handler that logs every failed request. For server errors that carry a response
 * body, it decodes the body with its declared charset and logs it as parsed JSON. The activity
 * passed to the constructor is not kept.
 */
package app.content;

import android.util.Log;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.welvavia.app.ui.activities.MainActivity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerErrorListener implements Response.ErrorListener {
    public ServerErrorListener(MainActivity mainActivity) {
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        VolleyLog.d("", com.welvavia.app.utils.Snippets.appendTo(volleyError, com.welvavia.app.utils.Snippets.newBuilder("Error: ")));
        NetworkResponse networkResponse = volleyError.networkResponse;
        // Only ServerError and its subclasses, which are HTTP error statuses, are inspected
        // further. Timeouts and connectivity errors stop at the log line above.
        if (volleyError instanceof ServerError) {
            if (networkResponse != null) {
                try {
                    // The charset comes from the Content-Type header, falling back to UTF-8 when
                    // none is declared.
                    String jsonError = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                    Log.e("Deeeeeep", "Error: " + new JSONObject(jsonError).toString());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
