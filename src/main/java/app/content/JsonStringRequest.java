/*
 * Volley string request that declares a JSON body type and hands listeners the raw response text,
 * so each listener parses the JSON itself.
 */
package app.content;

import com.welvavia.app.ui.activities.MainActivity;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

/**
 * Returns the raw body as a String, as its listeners read it.
 */
public class JsonStringRequest extends StringRequest {

    public JsonStringRequest(MainActivity activity, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public String getBodyContentType() {
        return "application/json;";
    }
    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        String responseString = new String(response.data);
        // parseCacheHeaders builds the cache entry from the response's HTTP headers, so Volley's
        // cache follows whatever expiry and validation headers the server sends.
        Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
        return Response.success(responseString, cacheEntry);
    }
}
