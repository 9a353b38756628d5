/*
 * Stores the price from a JSON response on the activity and in preferences under
 * price_subscription_product, then starts the genre fetch. Genres therefore load only after the
 * price is parsed, and malformed JSON skips both steps.
 */
package app.content;

import com.welvavia.app.ui.activities.MainActivity;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionPriceListener implements Response.Listener<String> {
    public final MainActivity activity;

    public SubscriptionPriceListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            this.activity.price = json.getString("price");
            MainActivity.prefs.editor.putString("price_subscription_product", this.activity.price);
            MainActivity.prefs.editor.commit();
            MainActivity.fetchGenres(this.activity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
