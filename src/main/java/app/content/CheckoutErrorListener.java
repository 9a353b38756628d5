/*
 * Volley error callback for checkout requests. Every error is written to the Volley debug log.
 * When the failure is a ServerError that carries a response, the body is decoded with the charset
 * from its headers (UTF-8 when none is given), parsed as a JSON object and logged under the
 * "CheckoutError" tag. The activity passed in is not kept.
 */
package app.content;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.welvavia.app.ui.activities.CheckoutActivity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/** Logs server error requests onto Logcat **/
public class CheckoutErrorListener implements Response.ErrorListener {
    public CheckoutErrorListener(CheckoutActivity activity) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.d("", com.welvavia.app.utils.Snippets.appendTo(error, com.welvavia.app.utils.Snippets.newBuilder("Error: ")));

        NetworkResponse response = error.networkResponse;
        // Other error types, or a server error with no response, only get the debug line above.
        if (error instanceof ServerError && response != null) {
            try {
                String res = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                // A body that is not a JSON object ends in the JSONException handler, so nothing
                // is logged under "CheckoutError" for it.
                JSONObject obj = new JSONObject(res);

                Log.e("CheckoutError", "Error: " + obj.toString());
                
            } catch (UnsupportedEncodingException e1) {
                // Couldn't properly decode data to string
                e1.printStackTrace();
            } catch (JSONException e2) {
                // returned data is not JSONObject?
                e2.printStackTrace();
            }
        }
    }
}
