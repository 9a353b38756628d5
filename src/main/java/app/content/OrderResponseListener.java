/*
 * Handles the order-creation reply. The raw body is logged, then parsed as JSON. A non-empty "id"
 * moves checkout on to customer creation, while an empty one shows an error dialog. A missing "id"
 * key throws JSONException, which is only printed, so the user sees no message.
 */
package app.content;

import android.util.Log;

import com.android.volley.Response;
import com.welvavia.app.ui.activities.CheckoutActivity;

import app.prefs.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderResponseListener implements Response.Listener {
    public final CheckoutActivity activity;

    public OrderResponseListener(CheckoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Object response) {
        String responseString = ((String) response);
        Log.i("LOG_RESPONSE", responseString);
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            String orderId = jsonObject.getString("id");
            if (orderId.isEmpty()) {
                AppUtils.showPrettyDialog(activity, "Une erreur s'est produite !!! Veuillez réessayer ultérieurement.", "Oops!");
            } else {
                jsonObject.getString("id");
                activity.createCustomer();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
