/*
 * Volley string request for signup calls that sends fixed headers: JSON accept, form-urlencoded
 * content type and no-cache. It overrides neither params nor body, so Volley's defaults apply. The
 * activity argument is not kept.
 */
package app.content;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.welvavia.app.ui.activities.SignupActivity;

import java.util.HashMap;
import java.util.Map;

public class SignupRequest extends StringRequest {

    public SignupRequest(SignupActivity activity, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on each call, holding only these three headers.
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("cache-control", "no-cache");
        return headers;
    }

}
