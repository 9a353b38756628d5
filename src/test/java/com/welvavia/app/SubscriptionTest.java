/*
 * Robolectric tests drive the subscription flow end to end: MainActivity, the paywall fragment,
 * both billing listeners and CheckoutActivity, all against the local server that ServerRule
 * provides. Tests share state in two places. The shared preferences, read and written through
 * prefs(), hold the login, userId, e-mail, price and subscription flag. The server records
 * requests, orders and subscription updates. Each test writes its preferences before launching,
 * then either clicks through the UI or calls the billing callbacks directly in place of Play. It
 * then polls with ServerRule.waitFor until the expected server traffic or screen appears.
 */
package com.welvavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.welvavia.app.ServerRule.launchHome;
import static com.welvavia.app.ServerRule.launch;
import static com.welvavia.app.ServerRule.waitHome;
import static com.welvavia.app.ServerRule.prefs;
import static com.welvavia.app.ServerRule.home;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.welvavia.app.ui.activities.CheckoutActivity;
import com.welvavia.app.ui.activities.MainActivity;
import com.welvavia.app.ui.activities.SignupActivity;
import com.welvavia.app.ui.fragments.SubscriptionNewFragment;

import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.content.MainBillingListener;
import app.model.Story;
import app.ui.fragments.ModalFragment;
import app.ui.fragments.StoryDetailFragment;
import app.ui.fragments.SubscriptionBillingListener;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /**
     * Gives access to the server whose recorded requests, orders and subscription updates the
     * assertions read, through rule.server and rule.count.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void paywallShowsPriceAndStoryPreviewThenSubscribeGoesToSignupOrBilling() {
        // No login is written before this launch, so the first subscribe click below takes the
        // guest branch.
        MainActivity activity = launchHome();
        SubscriptionNewFragment paywall = openPaywall(activity);

        assertEquals("Je m'abonne pour 4,99€ /mois.", text(paywall, R.id.subscribeBtn));
        assertEquals("SANS ENGAGEMENT", text(paywall, R.id.textView39));
        assertEquals("11", text(paywall, R.id.textView46));
        assertEquals(prefs().getString("number_read_story", "?"), text(paywall, R.id.textView59));
        // The story's preview is loaded behind the paywall: its long second track is cut to 30 s.
        assertEquals("402", MainActivity.currentStory.slug);
        assertEquals("[30, 30, 20]", MainActivity.trackDurations.toString());
        // Index 1 is the second track, the long one whose duration was cut to 30 above.
        assertEquals("audio/402/jour-1.mp3", MainActivity.trackUrls.get(1));

        // A guest is sent to sign-up, with the purchase flag.
        paywall.getView().findViewById(R.id.subscribeBtn).performClick();
        // getNextStartedActivity removes the intent it returns, so the assertNull further down
        // sees only activities started after this point.
        Intent signup = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
        assertTrue(signup.getBooleanExtra("is_subscription_purchase_no_account", false));

        // Signed in: the start's billing client is not ready, so a new one connects; Play is not there.
        prefs().edit().putBoolean("is_login", true).putString("userId", "7").commit();
        // Keeps the client made at start, so the test can prove the click replaced it rather than
        // reusing it.
        BillingClient first = activity.billingClient;
        paywall.getView().findViewById(R.id.subscribeBtn).performClick();
        // Gives the new client's connection attempt time to end before its state is read.
        settle();
        assertNotSame(first, activity.billingClient);
        assertFalse(activity.billingClient.isReady());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(prefs().getBoolean("subscription", false));
        // An empty update list means no call such as "7=1" or "7=0" reached the server.
        assertTrue(rule.server.subscriptionUpdates().isEmpty());

        // The back arrow removes the paywall; settle lets the fragment transaction run before
        // isAdded is checked.
        paywall.getView().findViewById(R.id.backImageView).performClick();
        settle();
        assertFalse(paywall.isAdded());
    }

    @Test
    public void billingCheckWithoutPurchaseSwitchesSubscriptionOffAndTellsServer() {
        // The flags must be stored before launch() so that the start sees a signed-in subscriber
        // with id 7.
        prefs().edit().putBoolean("is_login", true).putString("userId", "7").putBoolean("subscription", true).commit();
        MainActivity activity = launch();
        // The start's own connection ends unavailable here and changes nothing.
        assertTrue(prefs().getBoolean("subscription", false));
        assertTrue(rule.server.subscriptionUpdates().isEmpty());

        // Feeding OK straight into a fresh listener stands in for a successful Play connection;
        // with no purchase found, the flag should drop and the server should be told.
        new MainBillingListener(activity).onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK));

        assertFalse(prefs().getBoolean("subscription", true));
        // The update is recorded as userId=state: user "7" losing the subscription gives "7=0".
        ServerRule.waitFor(() -> rule.server.subscriptionUpdates().contains("7=0"));
        // Waiting on the stored name lets the server exchange finish before the request list is
        // checked.
        ServerRule.waitFor(() -> "Marie Durand".equals(prefs().getString("user_name", "")));
        assertTrue(rule.server.requests().contains("GET /wp-json/sdr/v1/customer/subscriptions/7"));
        waitHome(activity);
        assertEquals("vous êtes invité(e)!", text(home(activity), R.id.badgeLabel));
        // Checked again after the home reload, so nothing there turns the flag back on.
        assertFalse(prefs().getBoolean("subscription", true));
    }

    @Test
    public void purchaseTurnsSubscriptionOnTellsServerAndOpensGatedSections() throws Exception {
        prefs().edit().putBoolean("is_login", true).putString("userId", "7").commit();
        MainActivity activity = launchHome();
        // The same home fragment is kept, to show that the badge and premium sections update in
        // place without a relaunch.
        Fragment home = home(activity);
        assertEquals("vous êtes invité(e)!", text(home, R.id.badgeLabel));
        SubscriptionNewFragment paywall = openPaywall(activity);

        // An OK result with a bought purchase (state 0) is the only case that should turn the
        // subscription on.
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase(0)));

        assertTrue(prefs().getBoolean("subscription", false));
        // User 7 gaining the subscription is recorded as "7=1".
        ServerRule.waitFor(() -> rule.server.subscriptionUpdates().contains("7=1"));
        assertEquals("vous êtes premium !", text(home, R.id.badgeLabel));
        assertEquals(View.GONE, home.getView().findViewById(R.id.constraintLayout_premium).getVisibility());
        assertEquals(View.GONE, home.getView().findViewById(R.id.constraintLayout_premium_why).getVisibility());

        // Back on the story, play now opens the player instead of the paywall.
        activity.onBackPressed();
        settle();
        assertFalse(paywall.isAdded());
        detail(activity).getView().findViewById(R.id.img_play).performClick();
        // A ModalFragment on top means the player opened instead of the paywall.
        ServerRule.waitFor(() -> top(activity) instanceof ModalFragment);
        assertTrue(prefs().getBoolean("subscription", false));
    }

    @Test
    public void billingResultsOtherThanOkAndUnfinishedPurchasesChangeNothing() throws Exception {
        prefs().edit().putBoolean("is_login", true).putString("userId", "7").commit();
        MainActivity activity = launch();
        // Lets the start's own connection finish first, so its result cannot mix with the direct
        // calls below.
        settle();

        new MainBillingListener(activity).onBillingSetupFinished(result(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE));
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED),
                Collections.singletonList(purchase(0)));
        // An OK result with a null purchase list must be handled without a crash or a change.
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), null);
        // A pending purchase (state 4 in Play's JSON) is not a subscription yet.
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase(4)));

        // The paywall's connection listener starts the purchase only on OK, and the purchase needs Play.
        SubscriptionNewFragment paywall = openPaywall(activity);
        // ERROR must not start anything; OK on the next line tries to start the purchase, which
        // finds no Play to open.
        new SubscriptionBillingListener(paywall).onBillingSetupFinished(result(BillingClient.BillingResponseCode.ERROR));
        new SubscriptionBillingListener(paywall).onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK));
        settle();

        assertFalse(prefs().getBoolean("subscription", false));
        assertTrue(rule.server.subscriptionUpdates().isEmpty());
        // The paywall is still shown, so no navigation followed either result.
        assertTrue(paywall.isAdded());
    }

    @Test
    public void checkoutCreatesUnpaidOrderAndCustomersThroughTheServer() {
        signInForCheckout("marie@example.com");
        CheckoutActivity checkout = launchCheckout(true);

        // signInForCheckout stored the price "4.99", which the label shows in French form as
        // 4,99€.
        assertEquals("4,99€", ((TextView) checkout.findViewById(R.id.price_label)).getText().toString());
        // One customer is created on the shop side (wc/v3) and one on the Stripe side (v1).
        ServerRule.waitFor(() -> rule.count("POST /wp-json/wc/v3/customers") == 1 && rule.count("POST /v1/customers") == 1);
        List<String> orders = rule.server.orders();
        assertEquals(1, orders.size());
        assertTrue(orders.get(0).contains("\"payment_method\":\"stripe\""));
        assertTrue(orders.get(0).contains("\"product_id\":794"));
        assertTrue(orders.get(0).contains("\"email\":\"marie@example.com\""));
        // The lookup by e-mail encodes @ as %40; one lookup was made before the Stripe customer
        // was created.
        assertEquals(1, rule.count("GET /v1/customers?email=marie%40example.com"));
        // Nothing is paid: the success screen stays hidden and the subscription off.
        assertEquals(View.GONE, checkout.findViewById(R.id.payment_success).getVisibility());
        assertFalse(prefs().getBoolean("subscription", true));
    }

    @Test
    public void checkoutRecoversFromExistingCustomerAndLogsServerErrors() {
        signInForCheckout("marie@example.com");
        launchCheckout(true);
        ServerRule.waitFor(() -> rule.count("POST /v1/customers") == 1 && rule.count("POST /wp-json/wc/v3/customers") == 1);

        // Second visit: the shop refuses the order for a known e-mail; the customer is looked up, not created again.
        launchCheckout(false);
        // The Stripe lookup count reaches 2 because each visit makes one.
        ServerRule.waitFor(() -> rule.count("GET /wp-json/wc/v3/customers?email=marie%40example.com") == 1
                && rule.count("GET /v1/customers?email=marie%40example.com") == 2);
        settle();
        // The refused order is not recorded, so the list still holds only the first visit's order.
        assertEquals(1, rule.server.orders().size());
        assertEquals(1, rule.count("POST /wp-json/wc/v3/customers"));
        assertEquals(1, rule.count("POST /v1/customers"));

        // Another user gets a Stripe customer of their own, and a unit order (product 1161).
        signInForCheckout("paul@example.com");
        launchCheckout(false);
        // A new e-mail finds no existing customer, so both creation counts rise from 1 to 2.
        ServerRule.waitFor(() -> rule.count("POST /v1/customers") == 2 && rule.count("POST /wp-json/wc/v3/customers") == 2);
        assertTrue(rule.server.orders().get(1).contains("\"product_id\":1161"));

        // Server failures are logged with the server's message, and nothing is created.
        rule.server.failPath("/wp-json/wc/v3/orders", 500);
        rule.server.failPath("/v1/customers", 503);
        // Clearing the log makes get(0) below refer to this visit's entries.
        ShadowLog.clear();
        signInForCheckout("lea@example.com");
        launchCheckout(true);
        ServerRule.waitFor(() -> logged("Deeeeeep") && logged("CheckoutError"));
        assertTrue(ShadowLog.getLogsForTag("Deeeeeep").get(0).msg.contains("Panne simulée."));
        assertTrue(ShadowLog.getLogsForTag("CheckoutError").get(0).msg.contains("Panne simulée."));
        // Both counts are unchanged from before the failures, so the failing calls created
        // nothing.
        assertEquals(2, rule.server.orders().size());
        assertEquals(2, rule.count("POST /v1/customers"));
        assertFalse(prefs().getBoolean("subscription", true));
    }

    // ---- helpers ----

    private static Fragment top(MainActivity activity) {
        // Takes the last fragment in the manager's list as the top one; an empty list throws
        // IndexOutOfBoundsException.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    /**
     * Returns the first StoryDetailFragment in the manager; if there is none, the test fails with
     * an AssertionError.
     */
    private static StoryDetailFragment detail(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof StoryDetailFragment) {
                return (StoryDetailFragment) f;
            }
        }
        throw new AssertionError("no story detail");
    }

    /** Home, then the (non-trial) story "Inès et le temple oublié" in the new stories, then play. */
    private static SubscriptionNewFragment openPaywall(MainActivity activity) {
        waitHome(activity);
        RecyclerView list = home(activity).getView().findViewById(R.id.recyclerView_nouveaute);
        // Without a measure and layout pass the list has no child views to click; an exact 2000 by
        // 600 px box gives the cards room.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            // There is no break, so every matching card is clicked; if none match, the wait below
            // never sees a story detail.
            if (((TextView) card.findViewById(R.id.tv_sub_title)).getText().toString().startsWith("Inès")) {
                card.performClick();
            }
        }
        // The view must also exist, because the next line calls findViewById on it.
        ServerRule.waitFor(() -> top(activity) instanceof StoryDetailFragment && top(activity).getView() != null);
        top(activity).getView().findViewById(R.id.img_play).performClick();
        ServerRule.waitFor(() -> top(activity) instanceof SubscriptionNewFragment && top(activity).getView() != null);
        return (SubscriptionNewFragment) top(activity);
    }

    private static CheckoutActivity launchCheckout(boolean subscription) {
        // Only the slug is set; "402" is the same story the paywall tests open.
        Story product = new Story();
        product.slug = "402";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)
                .putExtra("is_subscription_purchase", subscription)
                .putExtra("product", product);
        // setup() carries the activity through create, start and resume, so the checkout has begun
        // its server calls when this returns.
        return Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
    }

    private static void signInForCheckout(String email) {
        // Each call also resets the subscription flag and the price, so every checkout starts
        // unsubscribed at 4.99 whatever an earlier user left.
        prefs().edit().putBoolean("is_login", true).putString("user_email", email).putBoolean("subscription", false)
                .putString("price_subscription_product", "4.99").commit();
    }

    private static BillingResult result(int code) {
        // Only the response code is set; the listeners are given nothing else to go on.
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** A purchase of the monthly subscription as Play reports it; state 0 is bought, 4 pending. */
    static Purchase purchase(int state) throws Exception {
        // productId comes from MainActivity.SUBSCRIPTION_SKU so the app sees its own subscription;
        // the Purchase constructor can throw JSONException, hence throws Exception.
        return new Purchase("{\"orderId\":\"GPA.1234-5678\",\"packageName\":\"com.welvavia.app\","
                + "\"productId\":\"" + MainActivity.SUBSCRIPTION_SKU + "\",\"purchaseTime\":1700000000000,"
                + "\"purchaseState\":" + state + ",\"purchaseToken\":\"jeton-achat\",\"acknowledged\":false,"
                + "\"autoRenewing\":true}", "signature");
    }

    /** Runs the main looper for about a second and a half. */
    private static void settle() {
        // Wall-clock deadline; waitFor keeps polling until it passes.
        long end = System.currentTimeMillis() + 1500;
        ServerRule.waitFor(() -> System.currentTimeMillis() > end);
    }

    private static String text(Fragment fragment, int id) {
        // Throws NullPointerException if the fragment has no view yet or the id is absent.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static boolean logged(String tag) {
        return !ShadowLog.getLogsForTag(tag).isEmpty();
    }
}
