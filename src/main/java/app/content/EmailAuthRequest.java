/*
 * Form-encoded string request tied to the checkout activity. Volley asks getHeaders for the
 * Authorization header, which is built from the activity's authToken. It asks getParams for the
 * body, which holds only the email given to the constructor.
 */
package app.content;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.welvavia.app.ui.activities.CheckoutActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * StringRequest that sends a bearer token header and the email as the form field "email".
 */
public class EmailAuthRequest extends StringRequest {
    public final CheckoutActivity activity;
    public final String email;

    public EmailAuthRequest(CheckoutActivity activity, int method, String url, Response.Listener listener, Response.ErrorListener errorListener, String email) {
        super(method, url, listener, errorListener);
        this.activity = activity;
        this.email = email;
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        // The token is read from the activity each time the headers are requested, not at
        // construction, so a token set after the request is built still applies.
        headers.put("Authorization", com.welvavia.app.utils.Snippets.newBuilder("Bearer ").append(activity.authToken).toString());
        return headers;
    }

    @Override
    public Map<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        return params;
    }

}
