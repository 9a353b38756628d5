package app.ui.fragments;

import com.welvavia.app.ui.activities.MainActivity;
import com.welvavia.app.ui.fragments.SubscriptionNewFragment;

public class SubscriptionBillingListener implements c.a.a.a.e_2 {
    public final SubscriptionNewFragment fragment;

    public SubscriptionBillingListener(SubscriptionNewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void b(c.a.a.a.g_2 response) {
        // Only code 0 calls onBillingReady. Other codes do nothing. q0() must return a
        // MainActivity, or the cast throws.
        if (response.a == 0) {
            SubscriptionNewFragment playFragment = fragment;
            ((MainActivity)playFragment.q0()).onBillingReady();
        }
    }

    @Override
    public void a() {

    }

}
