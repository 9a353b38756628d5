/*
 * Billing client connection callback. When setup finishes with response code 0 (BillingClient OK),
 * the fragment's host activity, which must be a MainActivity, starts the subscription purchase.
 * Any other code, or a later disconnect, does nothing.
 */
package app.ui.fragments;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.welvavia.app.ui.activities.MainActivity;
import com.welvavia.app.ui.fragments.SubscriptionNewFragment;

public class SubscriptionBillingListener implements BillingClientStateListener {
    public final SubscriptionNewFragment fragment;

    public SubscriptionBillingListener(SubscriptionNewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onBillingSetupFinished(BillingResult response) {
        if (response.getResponseCode() == 0) {
            SubscriptionNewFragment playFragment = fragment;
            ((MainActivity)playFragment.requireActivity()).startSubscriptionPurchase();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {

    }

}
