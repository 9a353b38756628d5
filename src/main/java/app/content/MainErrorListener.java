/*
 * Handles failed Volley requests for MainActivity. Every error is logged, and only a ServerError
 * whose response body parses as a JSON object triggers MainActivity.onServerError.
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

/**
 * Error listener that handles server errors for the main activity
 */
public class MainErrorListener implements Response.ErrorListener {

    public final MainActivity mainActivity;

    public MainErrorListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        VolleyLog.d("", com.welvavia.app.utils.Snippets.appendTo(volleyError, com.welvavia.app.utils.Snippets.newBuilder("Error: ")));

        NetworkResponse networkResponse = volleyError.networkResponse;
        // Timeouts and connection failures are not ServerError and carry no response, so they stop
        // after the log line.
        if (volleyError instanceof ServerError && networkResponse != null) {
            try {
                // The charset comes from the Content-Type header and falls back to utf-8 when none
                // is given.
                String body = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                JSONObject json = new JSONObject(body);
                Log.e("ErrorLog", "Error: " + json.toString());

                // This runs only after parsing succeeds; a non-JSON or empty body lands in the
                // JSONException handler, and onServerError is not called.
                MainActivity.onServerError(this.mainActivity);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
    }
}
