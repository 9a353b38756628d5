/*
 * Play Billing connection listener that syncs the app's subscription state once the billing client
 * has set up. On a successful setup it reads the cached "subs" purchases. If there are any, it
 * hands them to the activity. If not, it marks the user unsubscribed in prefs, reports that for
 * the stored user id, and refreshes the user's data.
 */
package app.content;

import android.util.Log;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.welvavia.app.ui.activities.MainActivity;

import java.util.List;

public class MainBillingListener implements BillingClientStateListener {

    public final MainActivity activity;

    public MainBillingListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBillingServiceDisconnected() {

        // A disconnect is only logged. Nothing here tries to reconnect.
        Log.d("MainActivity", "checkInappBilling / Service Disconnected");
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Zero is the Play Billing OK response code. Any other result leaves the subscription
        // state untouched.
        if (billingResult.getResponseCode() == 0) {

            Purchase.PurchasesResult purchasesResult = this.activity.billingClient.queryPurchases("subs");
            List<Purchase> purchases = purchasesResult.getPurchasesList();

            // A null list and an empty list both take the unsubscribed branch.
            if (purchases != null && purchases.size() > 0) {
                this.activity.handlePurchases(purchases);

            } else {

                MainActivity.prefs.setSubscription(false);

                String userId = MainActivity.prefs.getUserId();
                this.activity.updateSubscription(userId, false);
                this.activity.refreshUserData(MainActivity.prefs.getUserId());
            }
        }
    }
}
