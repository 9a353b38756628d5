/*
 * Error callback for CheckoutActivity. It logs every failure. For server errors that carry a body,
 * it decodes the JSON error and recovers from exactly one case, an existing email, by asking the
 * activity to look up the customer. Any other code, or any decode failure, is logged and dropped:
 * no dialog is shown and the HUD is not touched.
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

/**
 * Checkout error listener. It only acts on server errors whose JSON body has a "code" field.
 */
public class OrderErrorListener implements Response.ErrorListener {

    public final CheckoutActivity activity;

    public OrderErrorListener(CheckoutActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.d("", "Error: " + error);
        String json = null;
        NetworkResponse response = error.networkResponse;
        // Timeouts and connection errors carry no body to read, so they end here.
        if(error instanceof ServerError && response != null) {
            try {
                // The body is decoded with the charset from the response headers, or UTF-8 when
                // none is given.
                json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                JSONObject obj = new JSONObject(json);
                Log.e("Deeeeeep", "Error: "+obj.toString());
                // When the email already exists, the customer is looked up by the account email
                // instead of stopping. A missing "code" throws, and the error is only printed.
                if (obj.getString("code").equalsIgnoreCase("registration-error-email-exists")) {
                    // Uses the email held in the activity's account, not any value from the error
                    // body.
                    this.activity.checkCustomerByEmail(this.activity.account.getUserEmail());

                }
            } catch (UnsupportedEncodingException e) {
                // Reached when the charset named in the headers is not supported on the device.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }
}
