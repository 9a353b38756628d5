/*
 * Fixed-header StringRequest used by RegistrationFragment.updateUserMeta. The fragment argument is
 * not stored.
 */
package app.auth;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class FragmentJsonRequest extends StringRequest {
    public FragmentJsonRequest(RegistrationFragment fragment, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Each call builds a new map holding exactly these three headers: JSON accepted, a
        // form-urlencoded body and no-cache.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("cache-control", "no-cache");
        return headers;
    }
}
