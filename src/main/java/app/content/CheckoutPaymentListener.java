/*
 * Handles the reply to a customer lookup for the given email. The body is read as a JSON object
 * whose "data" value is parsed as a JSON array. An empty array makes the checkout activity create
 * a Stripe customer for that email. A non-empty array has its first element's "id" read.
 */
package app.content;

import com.android.volley.Response;
import com.welvavia.app.ui.activities.CheckoutActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutPaymentListener implements Response.Listener {
    public final CheckoutActivity activity;
    public final String email;

    public CheckoutPaymentListener(CheckoutActivity activity, String email) {
        this.activity = activity;
        this.email = email;
    }

    @Override
    public void onResponse(Object response) {
        try {
            // The response must be a String. A body without "data", or one that is not an array,
            // is only printed and no customer is created.
            JSONObject jsonObject = new JSONObject(((String) response));
            JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
            if (jsonArray.length() > 0) {
                String customerId = jsonArray.getJSONObject(0).getString("id");
            } else {
                // Uses the email passed to the constructor.
                activity.createStripeCustomer(email);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
