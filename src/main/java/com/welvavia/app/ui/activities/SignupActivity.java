/*
 * Account-creation screen: it reads a flag from the starting Intent, wires the name, e-mail and
 * password fields, the terms link and the buttons, and hands the sign-up button to
 * SignupClickListener. The static helpers each build a GET URL and give the request a 5-second
 * initial timeout with Volley's default retry count and backoff. They enqueue it under the tag
 * "string_req_pos" and send the answer to listener objects built with this activity. The loading
 * HUD lives in the shared AppUtils.loadingController, so this screen installs its own on creation
 * and again on every resume.
 */
package com.welvavia.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavia.app.utils.Snippets;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.StringRequest;
import app.widget.hud.LoadingHud;
import app.content.SignupCheckResponseListener;
import app.content.SignupClickListener;
import app.content.SignupErrorListener;
import app.content.SignupErrorResponseListener;
import app.content.SignupFallbackErrorListener;
import app.content.SignupLoginResponseListener;
import app.content.SignupRequest;
import app.content.SignupResponseListener;
import app.prefs.AppPreferences;
import app.prefs.AppUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvavia.app.R;
import com.welvavia.app.base.BaseActivity;
import com.welvavia.app.ui.fragments.TermsTipFragment;
import com.welvavia.app.utils.StoryApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SignupActivity extends BaseActivity {
    public Button signupButton;
    public TextView haveAccountText, termsText;
    public EditText emailField, passwordField, nameField;
    public ImageView closeImage;
    public AppPreferences prefs;
    /**
     * registerUser reads name as the display name, so it must be set before that call.
     */
    public String password,name,email;
    /**
     * Set from the starting Intent; true means the screen was opened from a subscription purchase
     * by a user without an account, which changes where the have-account link leads.
     */
    public Boolean isSubscriptionPurchaseNoAccount=false;
    public CheckBox termsCheckBox;
    public static final int DEFAULT_FLAG = 0;
    public FirebaseAnalytics mFirebaseAnalytics;

    /**
     * initialize all the fields and buttons
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_login2);

        // Set full screen mode
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getBoolean returns false when the key is absent, and with no extras at all the field
            // keeps its false default.
            isSubscriptionPurchaseNoAccount = extras.getBoolean("is_subscription_purchase_no_account");
        }
        prefs = new AppPreferences(getApplicationContext());
        nameField = findViewById(R.id.edt_name);
        termsCheckBox=findViewById(R.id.chk_accepte_les_conditions);
        emailField = findViewById(R.id.edt_email);
        haveAccountText = findViewById(R.id.btn_je_cree);
        termsText = findViewById(R.id.txt_cgu_signup);
        passwordField = findViewById(R.id.edt_password);
        signupButton = findViewById(R.id.btn_je_me_connects);
        closeImage = findViewById(R.id.closeBtn);

        // Points the shared loading HUD at this activity; onResume repeats this when the user
        // returns from another screen.
        AppUtils.loadingController = new LoadingHud(this);
        haveAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unboxes the Boolean field. In the purchase case the screen is left and
                // LoginActivity is opened with the same flag, so the purchase context follows the
                // user to login.
                if(isSubscriptionPurchaseNoAccount == false)
                onBackPressed();
                else
                {
                    onBackPressed();
                    Intent in=new Intent(SignupActivity.this,LoginActivity.class);
                    in.putExtra("is_subscription_purchase_no_account", true);
                    startActivity(in);
                }
            }
        });
        signupButton.setOnClickListener(new SignupClickListener(SignupActivity.this));

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // sign up terms click listener
        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTermsScreen();

                Bundle params = new Bundle();
                // mFirebaseAnalytics is assigned at the end of onCreate, before any click can
                // arrive, so it is set when this runs.
                mFirebaseAnalytics.logEvent("ShowCGUVButtonClick",params);
            }
        });

        // For Firebase Events
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(SignupActivity.this);
        // Reports this screen to Firebase Analytics as Create_account; the null class override
        // keeps the activity's own class as the screen class.
        mFirebaseAnalytics.setCurrentScreen(SignupActivity.this,"Create_account",null /* class override */);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loading HUD is app-wide: bind it to this screen again when the user comes back to it
        // (e.g. from the terms screen), before SignupClickListener shows it.
        AppUtils.loadingController = new LoadingHud(this);
    }

    /**
     * navigate to the terms and policies screen
     */
    public final void openTermsScreen() {
        // TermsTipFragment is an Activity despite its name, so it is started with an Intent rather
        // than a fragment transaction.
        Intent intent = new Intent(SignupActivity.this, TermsTipFragment.class);

        startActivity(intent);
    }

    /**
     * updates the user meta with the auto-login token
     * @param activity
     * @param cookie
     * @param userId
     * @param autoLoginToken
     */
    public static void updateUserMeta(SignupActivity activity, String cookie, String userId, String autoLoginToken) {
        // Passes the queue's cache and the meta endpoint to Snippets.invalidateAndGetQueue, then
        // removes that endpoint's entry from the returned queue's cache before the new request is
        // built.
        Snippets.invalidateAndGetQueue(StoryApplication.getInstance().getRequestQueue().getCache(), "https://stories.example/sdrmobileapi/user/update_user_meta/?", true).getCache().remove("https://stories.example/sdrmobileapi/user/update_user_meta/?");
        String url = Snippets.appendBoth(new StringBuilder().append("https://stories.example/sdrmobileapi/user/update_user_meta_vars/?").append("cookie=").append(cookie), "&sdr_api_user=true&sdr_api_autologin_token=", autoLoginToken);
        // userId is not sent in this URL but handed to SignupCheckResponseListener; failures go to
        // SignupFallbackErrorListener.
        final StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new SignupCheckResponseListener(activity, userId), new SignupFallbackErrorListener(activity));
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Enqueues through Snippets.addAndGetQueue, then marks the cached registration-nonce entry
        // fully expired, so a later nonce request for registration is fetched again instead of
        // served from cache.
        Snippets.addAndGetQueue(stringRequest, "string_req_pos").getCache().invalidate("https://stories.example/sdrmobileapi/get_nonce/?controller=user&method=register", true);
    }

    /**
     * registers the user with the given e-mail and password
     * @param activity
     * @param nonceFetched
     * @param email
     * @param password
     */
    public static void registerUser(SignupActivity activity, String nonceFetched, String email, String password) {
        String[] split = email.split("@");
        String username = encodeQueryValue(split[0]) + "_" + encodeQueryValue(email);
        // The username is built from already encoded parts, so it is inserted as is; every other
        // value goes through encodeQueryValue. activity.name must be non-null, since
        // URLEncoder.encode rejects null.
        String url = "https://stories.example/sdrmobileapi/user/register/?username=" + username + "&email="
                + encodeQueryValue(email) + "&nonce=" + encodeQueryValue(nonceFetched) + "&display_name=" + encodeQueryValue(activity.name)
                + "&user_nicename=" + username + "&first_name=" + encodeQueryValue(split[0]) + "&nickname=" + username
                + "&notify=admin&user_pass=" + encodeQueryValue(password);
        // the password stays out of the log
        Log.e("TESTT", "Register: " + url.substring(0, url.lastIndexOf("&user_pass=")));
        Snippets.invalidateAndGetQueue(StoryApplication.getInstance().getRequestQueue().getCache(), url, true).getCache().remove(url);
        // requestUrl is the URL actually sent and the one invalidated after enqueueing; the cache
        // removal above used url.
        String requestUrl = url.replace(" ", "%20");
        final SignupRequest stringRequest = new SignupRequest(activity, Request.Method.GET, requestUrl, new SignupResponseListener(activity), new SignupErrorResponseListener(activity));
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Responses go to SignupResponseListener and failures to SignupErrorResponseListener, and
        // SignupRequest itself also receives the activity.
        StoryApplication.getInstance().addToRequestQueue(stringRequest, "string_req_pos");
        // Marks the cache entry for this exact URL fully expired, so a repeated registration is
        // not answered from cache.
        StoryApplication.getInstance().getRequestQueue().getCache().invalidate(requestUrl, true);
    }

    /**
     * URLEncoder writes spaces as "+"; this turns them into "%20". A literal "+" is already "%2B"
     * at that point, so only spaces change: "Jean Dupont" becomes "Jean%20Dupont".
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch only turns the checked
            // exception into an unchecked one for callers.
            throw new IllegalStateException(e);
        }
    }

    /**
     * fetches the user's subscriptions
     * @param activity
     * @param userId
     */
    public static void fetchSubscriptions(SignupActivity activity, String userId) {
        ((DiskBasedCache) Snippets.invalidateAndGetQueue((DiskBasedCache) StoryApplication.getInstance().getRequestQueue().getCache(), "https://stories.example/wp-json/sdr/v1/customer/subscriptions/", true).getCache()).remove("https://stories.example/wp-json/sdr/v1/customer/subscriptions/");

        // userId becomes the last path segment as given; the answer goes to
        // SignupLoginResponseListener and errors to SignupErrorListener.
        String url ="https://stories.example/wp-json/sdr/v1/customer/subscriptions/"+userId;
        final StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new SignupLoginResponseListener(activity), new SignupErrorListener(activity));
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ((DiskBasedCache) Snippets.addAndGetQueue(stringRequest, "string_req_pos").getCache()).invalidate("https://stories.example/sdrmobileapi/get_nonce/?controller=user&method=register", true);
    }
}
