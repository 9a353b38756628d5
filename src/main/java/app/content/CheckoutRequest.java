/*
 * Volley string request that sends the given text as a UTF-8 body with a JSON content type and a
 * Basic Authorization header. The response comes back as a plain string, with a cache entry built
 * from the response headers.
 */
package app.content;

import android.util.Base64;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Cache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.welvavia.app.ui.activities.CheckoutActivity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class CheckoutRequest extends StringRequest {

    /**
     * Request payload. When it is null, getBody returns null and Volley sends no body.
     */
    public final String body;

    public CheckoutRequest(CheckoutActivity activity, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, final String body) {
        super(method, url, listener, errorListener);
        this.body = body;
    }

    @Override
    public byte[] getBody() {
        return this.body == null ? null : this.body.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Passing some request headers
     */
    @Override
    public Map<String, String> getHeaders() {

        // Key and secret are joined with a colon. NO_WRAP keeps the Base64 output on one line, so
        // the header value holds no newline.
        String creds = "YOUR_CONSUMER_KEY" + ":" + "YOUR_CONSUMER_SECRET";
        String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

        // The returned map holds only Authorization. Volley takes the Content-Type from
        // getBodyContentType instead.
        Map<String, String> params = new HashMap<String, String>();
        params.put("Authorization", auth);

        return params;
    }

    @Override
    public String getBodyContentType() {
        return "application/json;";
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        // The bytes are decoded with the platform default charset, not the charset declared in the
        // response headers.
        parsed = new String(response.data);
        // Builds the cache entry from the headers. Volley returns null here when the headers
        // forbid caching, so such a response is simply not cached.
        Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
        return Response.success(parsed, cacheEntry);
    }
}
