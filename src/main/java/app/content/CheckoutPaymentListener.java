package app.content;

import com.android.volley.Response;
import com.welvavia.app.ui.activities.CheckoutActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads "data" as a JSON array. Only an empty array leads to a Stripe customer being created.
 */
public class CheckoutPaymentListener implements Response.Listener {
    public final CheckoutActivity activity;
    public final String id;

    public CheckoutPaymentListener(CheckoutActivity activity, String responseString) {
        this.activity = activity;
        this.id = responseString;
    }

    @Override
    public void onResponse(Object response) {
        try {
            JSONObject jsonObject = new JSONObject(((String) response));
            JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
            if (jsonArray.length() > 0) {
                String mainObject = jsonArray.getJSONObject(0).getString("id");
                int defaultId = CheckoutActivity.DEFAULT_ID;
            } else {
                // Uses the id passed to the constructor.
                activity.createStripeCustomer(id);
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing "data" key is only printed, and nothing is created.
            e.printStackTrace();
        }
    }
}
