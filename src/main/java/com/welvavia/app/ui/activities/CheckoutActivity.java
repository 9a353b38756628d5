/*
 * Runs a checkout screen that, as soon as it is created, posts a shop order for one product and
 * looks up the signed-in user's Stripe customer by e-mail. After that it lets the user close the
 * screen or request their subscription status. The user's e-mail, id and stored price all come
 * from the AppPreferences held in account, which onCreate sets before anything else reads it.
 * Every call goes through the application-wide Volley queue, so replies arrive later on the main
 * thread and in no guaranteed order. The order and Stripe replies are handled by listener classes
 * outside this activity. Helper methods create a Stripe customer, or find a shop customer by
 * e-mail and create one when none exists.
 */
package com.welvavia.app.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvavia.app.R;
import app.content.CheckoutErrorListener;
import app.content.OrderErrorListener;
import app.content.CheckoutPaymentListener;
import app.content.CheckoutRequest;
import app.content.EmailAuthRequest;
import app.content.LoadingErrorListener;
import app.content.LoginResponseListener;
import app.content.OrderResponseListener;
import app.model.Story;
import app.prefs.AppPreferences;
import app.prefs.AppUtils;
import app.prefs.SwipeTouchListener;
import com.welvavia.app.utils.StoryApplication;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is filled in onCreate rather than in a constructor, so any method that reads account
 * (createCustomer, and checkCustomerByEmail through it) assumes onCreate has already run.
 */
public class CheckoutActivity extends Activity {

    public ConstraintLayout rootLayout;
    public Button startButton;

    public String price;

    public ImageView backButton;
    /**
     * Sent as the Bearer token in createStripeCustomer; it is copied from AppUtils.paymentKey when
     * the activity object is built, so a later reassignment of that static is not seen by this
     * instance.
     */
    public final String authToken = AppUtils.paymentKey;
    public static final int DEFAULT_ID = 0;
    public TextView priceLabel;
    public AppPreferences  account;
    /**
     * Set from the launching intent in onCreate and used only to pick the order's product id; it
     * stays false when the extra is absent, because getBoolean defaults to false.
     */
    public Boolean isSubscriptionPurchase = false;

    public ConstraintLayout successLayout;

    /**
     * Returns an upper-case two-letter country used for the billing and shipping country fields.
     * With no telephony service or a SIM that is not ready, it keeps the locale's country.
     * Otherwise it uses the mobile network's country.
     */
    public final String getCountryCode() {
        // Starting value and fallback, e.g. "FR" for a fr_FR configuration; this is what is
        // returned whenever the SIM check below fails.
        String countryCode = getResources().getConfiguration().locale.getCountry().toUpperCase();
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // the getNetworkCountryIso

            // gives country code from phone mobile network
            if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) return countryCode;

            // Reached only with a ready SIM; the network ISO code is uppercased to match the
            // locale form, e.g. a network code of "be" becomes "BE", and the locale value is kept
            // if this second lookup returns null.
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            countryCode = (telephonyManager != null)
                    ? telephonyManager.getNetworkCountryIso().toUpperCase() : countryCode;
        }
        return countryCode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts the e-mail as a form field to Stripe's customers endpoint, authorised by authToken as
     * a Bearer token. StringRequest encodes the map from getParams as an
     * application/x-www-form-urlencoded body for a POST.
     */
    public void createStripeCustomer(final String email){

        Cache cache = StoryApplication.getInstance().getRequestQueue().getCache();

        String postURL = "https://api.stripe.com/v1/customers";
        // Expires and then removes any cached entry for the endpoint before sending, and expires
        // it again after enqueueing, so a stored reply is not handed back for this call.
        cache.invalidate(postURL, true);
        StoryApplication.getInstance().getRequestQueue().getCache().remove(postURL);
        postURL = postURL.replace(" ", "%20");

        StringRequest strStripePOS = new StringRequest(Request.Method.POST, postURL,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // A reply without an "id" string throws JSONException here, which is
                            // only printed; nothing else reacts to a malformed reply.
                            JSONObject obj = new JSONObject(response);
                            String cusid = obj.getString("id"); // get cus-id
                    } catch (JSONException e) {
                            e.printStackTrace();
                        }
                }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("", "Error: " + error.getMessage());
                NetworkResponse response = error.networkResponse;
                // Only a server error that carries a response has its body decoded, with the
                // charset from the headers or UTF-8 when none is given, and logged as JSON.
                // Timeouts, connection failures and bodies that are not JSON objects end in a
                // debug log or a printed stack trace.
                if (error instanceof ServerError && response != null) {
                    try {
                        String res = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        JSONObject obj = new JSONObject(res);
                        Log.e("Deeeeeep", "Error: " + obj.toString());
                    } catch (UnsupportedEncodingException e1) {
                        // Couldn't properly decode data to string
                        e1.printStackTrace();
                    } catch (JSONException e2) {
                        // returned data is not JSONObject?
                        e2.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                    params.put("email", email);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + authToken);
                return params;
            }
        };

        // The first attempt times out after 5000 ms. DEFAULT_MAX_RETRIES (1) allows one retry,
        // whose timeout grows by DEFAULT_BACKOFF_MULT (1.0) to 5000 + 5000 × 1 = 10000 ms.
        strStripePOS.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

// Adding request to request queue
        StoryApplication.getInstance().addToRequestQueue(strStripePOS, "string_req_pos");
        StoryApplication.getInstance().getRequestQueue().getCache().invalidate("https://api.stripe.com/v1/customers", true);
    }

    /**
     * Asks the shop's customers endpoint for customers matching the e-mail. The address is
     * percent-encoded by Uri.encode so characters such as + survive in the query string. An empty
     * result leads to createCustomer, which takes the e-mail from account rather than from this
     * parameter.
     */
    public void checkCustomerByEmail(final String email){
        Cache cache = StoryApplication.getInstance().getRequestQueue().getCache();

        String customersURL = "https://shop.example/wp-json/wc/v3/customers";
        cache.invalidate(customersURL, true);
        StoryApplication.getInstance().getRequestQueue().getCache().remove(customersURL);
        String postURL = customersURL+"?email="+Uri.encode(email);
        postURL = postURL.replace(" ", "%20");

        StringRequest strGetCheckCustomer = new StringRequest(Request.Method.GET, postURL,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONArray customers = new JSONArray(response);
                            // A non-empty array means a match exists and the first entry's id is
                            // read as an integer; getInt throws JSONException if the id is missing
                            // or not numeric, and that is only printed.
                            if(customers.length() > 0){
                                JSONObject customer = customers.getJSONObject(0);
                                String customerID = String.valueOf(customer.getInt("id")); // get cus-id
                            }else{
                                // No match, so a customer is created; this path needs account and
                                // therefore works only after onCreate.
                                createCustomer();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("", "Error: " + error.getMessage());
                NetworkResponse response = error.networkResponse;
                // Same error handling as in createStripeCustomer: only server errors with a body
                // are decoded and logged.
                if (error instanceof ServerError && response != null) {
                    try {
                        String res = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        JSONObject obj = new JSONObject(res);
                        Log.e("Deeeeeep", "Error: " + obj.toString());
                    } catch (UnsupportedEncodingException e1) {
                        // Couldn't properly decode data to string
                        e1.printStackTrace();
                    } catch (JSONException e2) {
                        // returned data is not JSONObject?
                        e2.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                // Basic authentication: the key and secret joined by a colon are Base64-encoded
                // with NO_WRAP so no line break ends up inside the header value.
                String auth = "ck_your_consumer_key" + ":" + "cs_your_consumer_secret";
                byte[] keyBytes = auth.getBytes();
                HashMap<String, String> params = new HashMap<>();
                params.put("Authorization", "Basic " + Base64.encodeToString(keyBytes, Base64.NO_WRAP));
                params.put("Content-Type", "application/json");
                return params;
            }

            @Override
            public Response<String> parseNetworkResponse(NetworkResponse response) {
                // Decodes the body with the platform default charset, ignoring any charset in the
                // headers, and attaches the cache entry parsed from the response headers.
                String parsed = new String(response.data);
                Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);

                return Response.success(parsed, entry);
            }
        };
        strGetCheckCustomer.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        StoryApplication.getInstance().addToRequestQueue(strGetCheckCustomer, "string_req_pos");
        StoryApplication.getInstance().getRequestQueue().getCache().invalidate(customersURL, true);

    }
    /**
     * Registers a shop customer for account's e-mail, which also serves as the username. Names and
     * password are empty, the role is customer, and the billing and shipping addresses hold only
     * the country from getCountryCode. The body is JSON rather than form fields, which is why
     * getBody and getBodyContentType are overridden below.
     */
    public void createCustomer(){
        String postURL = "https://shop.example/wp-json/wc/v3/customers";
        VolleyLog.setTag("Volley");
        Log.isLoggable("Volley", Log.VERBOSE);

        RequestQueue requestQueue = StoryApplication.getInstance().getRequestQueue();

        JSONObject postData = new JSONObject();
        JSONObject subObjectBilling = new JSONObject();
        JSONObject subObjectShipping = new JSONObject();

        String country = getCountryCode();
        String body;
        try{
            postData.put("email", account.getUserEmail());
            postData.put("password", "");
            postData.put("first_name", "");
            postData.put("last_name", "");
            postData.put("username", account.getUserEmail());
            postData.put("role", "customer");

            subObjectBilling.put("first_name", "");
            subObjectBilling.put("last_name", "");
            subObjectBilling.put("address_1", "");
            subObjectBilling.put("address_2", "");
            subObjectBilling.put("city", "");
            subObjectBilling.put("state", "");
            subObjectBilling.put("postcode", "");
            subObjectBilling.put("country", country);
            subObjectBilling.put("email", account.getUserEmail());
            subObjectBilling.put("phone", "");
            postData.put("billing", subObjectBilling);

            subObjectShipping.put("first_name", "");
            subObjectShipping.put("last_name", "");
            subObjectShipping.put("address_1", "");
            subObjectShipping.put("address_2", "");
            subObjectShipping.put("city", "");
            subObjectShipping.put("state", "");
            subObjectShipping.put("postcode", "");
            subObjectShipping.put("country", country);

            postData.put("shipping", subObjectShipping);
            body = postData.toString();

        }catch (JSONException e) {
            e.printStackTrace();
            // If building the JSON fails, the request is still sent, with an empty body.
            body = "";
        }
        final String requestBody = body;

        StringRequest rq = new StringRequest(Request.Method.POST, postURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String strResp = response;
                Log.i("LOG_RESPONSE", strResp);
                try {
                    JSONObject customer = new JSONObject(strResp);
                    String customerID = customer.getString("id"); // get cus-id
                    // getString turns a numeric id into its decimal text, so this branch is
                    // reached only when the server sends an empty id; it shows an error dialog in
                    // French, while a missing id throws and is only printed.
                    if(customerID.isEmpty()){
                        AppUtils.showPrettyDialog(CheckoutActivity.this,"Une erreur s'est produite !!! Veuillez réessayer ultérieurement.","Oops!");
                    }else{
                        // A non-empty id is read again as a number; a non-numeric id throws
                        // JSONException and is only printed.
                        String cusId = String.valueOf(customer.getInt("id"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("", "Error: " + error.getMessage());
                NetworkResponse response = error.networkResponse;
                if (error instanceof ServerError && response != null) {
                    try {
                        String res = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        JSONObject obj = new JSONObject(res);
                        Log.e("Deeeeeep", "Error: " + obj.toString());
                    } catch (UnsupportedEncodingException e1) {
                        // Couldn't properly decode data to string
                        e1.printStackTrace();
                    } catch (JSONException e2) {
                        // returned data is not JSONObject?
                        e2.printStackTrace();
                    }
                }
            }
        }){
            @Override
            public byte[] getBody() {
                // requestBody is assigned on both paths above, either the JSON text or an empty
                // string, so the bytes sent are its UTF-8 encoding.
                if (requestBody == null) return null;

                    return requestBody.getBytes(StandardCharsets.UTF_8);

            }
            /** Passing some request headers * */
            @Override
            public Map<String, String> getHeaders() {

                String auth = "ck_your_consumer_key" + ":" + "cs_your_consumer_secret";
                byte[] keyBytes = auth.getBytes();
                HashMap<String, String> params = new HashMap<>();
                params.put("Authorization", "Basic " + Base64.encodeToString(keyBytes, Base64.NO_WRAP));
                return params;
            }

            @Override
            public Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed = new String(response.data);
                Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);

                return Response.success(parsed, entry);
            }

            @Override
            public String getBodyContentType() {

                return "application/json;";
            }
        };
        // Uses a zero initial timeout and a maximum retry count of -1. Volley allows another
        // attempt only while the retry count is at most that maximum, so the first failure is
        // final.
        rq.setRetryPolicy(new DefaultRetryPolicy(0,
                -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(rq);
    }
    /**
     * Sets up the screen and fires two requests at once, the order post and the Stripe customer
     * lookup. The buttons only finish the screen or start the later subscription request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // picks it up.
        setTheme(R.style.AppTheme3);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_checkout);

        // The launching intent must carry extras, because getExtras returns null otherwise and the
        // next line throws.
        Bundle extras = getIntent().getExtras();
        isSubscriptionPurchase = extras.getBoolean("is_subscription_purchase");
        Story product = (Story) extras.get("product");


        account = new AppPreferences(getApplicationContext());
        // The stored subscription price must not be null, since replace is called on it below.
        String priceAmount = account.getPriceSubscriptionProduct();
        price = priceAmount;

        rootLayout = findViewById(R.id.constraintLayout);
        Button payBtn = findViewById(R.id.payButton);
        backButton = findViewById(R.id.backImageView);
        priceLabel = findViewById(R.id.price_label);
        startButton = findViewById(R.id.start_btn);
        successLayout = findViewById(R.id.payment_success);
        new app.widget.hud.LoadingHud(this);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Date today = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/YYYY");
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        cal.add(Calendar.MONTH, 1); // one month from today
        String nextMonthDate = dateFormat.format(cal.getTime());
        // Shows the stored price with a decimal comma and a euro sign, e.g. "9.99" becomes
        // "9,99€".
        String displayedPrice = price.replace('.',',');
        priceLabel.setText(displayedPrice + "€");

        String postURL = "https://shop.example/wp-json/wc/v3/orders";
        VolleyLog.setTag("Volley");
        Log.isLoggable("Volley", Log.VERBOSE);

        RequestQueue requestQueue = StoryApplication.getInstance().getRequestQueue();
        JSONObject postData = new JSONObject();
        JSONObject subObjectBilling = new JSONObject();
        JSONObject subObjectShipping = new JSONObject();
        JSONObject item = new JSONObject();
        JSONArray lineItems = new JSONArray();

        String country = getCountryCode();
        String requestBody;


        try{
            // The order uses the stripe payment method and the same empty address fields as
            // createCustomer, except that billing also carries a username.
            postData.put("payment_method", "stripe");
            postData.put("payment_method_title", "");

            subObjectBilling.put("first_name", "");
            subObjectBilling.put("last_name", "");
            subObjectBilling.put("username", account.getUserEmail());
            subObjectBilling.put("address_1", "");
            subObjectBilling.put("address_2", "");
            subObjectBilling.put("city", "");
            subObjectBilling.put("state", "");
            subObjectBilling.put("postcode", "");
            subObjectBilling.put("country", country);
            subObjectBilling.put("email", account.getUserEmail());
            subObjectBilling.put("phone", "");
            postData.put("billing", subObjectBilling);

            subObjectShipping.put("first_name", "");
            subObjectShipping.put("last_name", "");
            subObjectShipping.put("address_1", "");
            subObjectShipping.put("address_2", "");
            subObjectShipping.put("city", "");
            subObjectShipping.put("state", "");
            subObjectShipping.put("postcode", "");
            subObjectShipping.put("country", country);
            postData.put("shipping", subObjectShipping);

            // Builds a single line item of quantity 1 whose product id depends only on
            // isSubscriptionPurchase, e.g. true sends product_id 794.
            if(isSubscriptionPurchase)
                item.put("product_id",794);
            else
                item.put("product_id",1161);
            item.put("quantity",1);
            lineItems.put(item);


            postData.put("line_items", lineItems);
            requestBody = postData.toString();

        }catch (JSONException e) {
            e.printStackTrace();
            requestBody = "";
        }

        // The reply and any error go to OrderResponseListener and OrderErrorListener, which
        // receive this activity. The order is posted as soon as the screen opens, before any tap.
        CheckoutRequest orderRequest = new CheckoutRequest(this,Request.Method.POST, postURL, new OrderResponseListener(this), new OrderErrorListener(this),requestBody);

        // Same no-retry policy as in createCustomer, so a failed order post is not repeated.
        orderRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(orderRequest);


        final String email = account.getUserEmail();
        String postURL2 = "https://api.stripe.com/v1/customers";
        StoryApplication.getInstance().getRequestQueue().getCache().invalidate(postURL2, true);
        StoryApplication.getInstance().getRequestQueue().getCache().remove(postURL2);
        postURL2 = postURL2.replace(" ", "%20");

        // Looks up the Stripe customer by the encoded e-mail, which is also handed to
        // CheckoutPaymentListener. This request is queued right after the order post, and Volley
        // may finish the two in either order.
        StringRequest strStripeGET = new EmailAuthRequest(CheckoutActivity.this,
                Request.Method.GET,
                postURL2 + "?email=" + Uri.encode(email),
                new CheckoutPaymentListener(CheckoutActivity.this,email),
                new CheckoutErrorListener(CheckoutActivity.this),email);

        strStripeGET.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
// Adding request to request queue

        StoryApplication.getInstance().addToRequestQueue(strStripeGET, "string_req_pos");
        StoryApplication.getInstance().getRequestQueue().getCache().invalidate("https://api.stripe.com/v1/customers", true);



        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Swiping right closes the screen like the back arrow; a left swipe is ignored.
        rootLayout.setOnTouchListener(new SwipeTouchListener(CheckoutActivity.this){
            @Override
            public void onSwipeLeft() {

            }

            @Override
            public void onSwipeRight() {
                finish();
            }
        });

        // Hides the success layout and requests the user's subscriptions by appending account's
        // user id to the path; the reply goes to LoginResponseListener and failures to
        // LoadingErrorListener.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successLayout.setVisibility(View.INVISIBLE);
                String userID = account.getUserId();

                Cache cache = StoryApplication.getInstance().getRequestQueue().getCache();

                String postURL2 = "https://shop.example/wp-json/app/v1/customer/subscriptions/";
                cache.invalidate(postURL2, true);
                StoryApplication.getInstance().getRequestQueue().getCache().remove(postURL2);
                postURL2 = postURL2 + userID;
                StringRequest strStartSession = new StringRequest(Request.Method.GET, postURL2,new LoginResponseListener(CheckoutActivity.this),new LoadingErrorListener(CheckoutActivity.this));

                strStartSession.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

// Adding request to request queue
                StoryApplication.getInstance().addToRequestQueue(strStartSession, "string_req_pos");
                StoryApplication.getInstance().getRequestQueue().getCache().invalidate("https://shop.example/mobileapi/get_nonce/?controller=user&method=register", true);
            }
        });
    }
}
