/*
 * Volley string request that adds HTTP Basic credentials and a JSON Content-Type header to every
 * send, then turns the raw body into a String success with a cache entry taken from the response
 * headers.
 */
package app.content;

import android.util.Base64;

import com.welvavia.app.ui.activities.MainActivity;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * Custom authentication for a string request
 */
public class AuthStringRequest extends StringRequest {

    public AuthStringRequest(MainActivity mainActivity, int method, String url, Response.Listener<String> responseListener, Response.ErrorListener listener) {
        super(method, url, responseListener, listener);
    }

    @Override
    public Map<String, String> getHeaders() {

        String credentials = com.welvavia.app.utils.Snippets.concat("YOUR_CONSUMER_KEY", ":", "YOUR_CONSUMER_SECRET");
        // NO_WRAP keeps the Base64 text on one line, as a header value needs; credentials k:s
        // would encode to azpz and yield Basic azpz.
        String base64 = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        String basic = "Basic ";
        String key = "Content-Type";
        String value = "application/json";

        return com.welvavia.app.utils.Snippets.mapOf("Authorization", com.welvavia.app.utils.Snippets.newBuilder(basic).append(base64).toString(), key, value);
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        // Bytes are decoded with the platform default charset, not with any charset named in the
        // Content-Type header.
        String body = new String(response.data);
        // parseCacheHeaders returns null when the headers forbid caching, and a success with a
        // null entry is then not stored.
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);

        return Response.success(body, entry);
    }
}
