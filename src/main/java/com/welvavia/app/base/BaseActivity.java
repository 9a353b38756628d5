/*
 * Shared base Activity for a Facebook-linked account flow against a web API. onCreate creates the
 * preferences wrapper and installs a loading HUD in AppUtils. checkFacebookUser posts the Facebook
 * id and email and branches on the returned status. Existing accounts get a dialog, unknown users
 * go to fetchNonceAndRegister, and social accounts go to fetchSubscriptions. The static request
 * builders take a BaseActivity to hand to the listener objects that receive their responses. Every
 * request goes on the app-wide Volley queue with a 5-second initial timeout, and its URL's cache
 * entry is removed before sending.
 */
package com.welvavia.app.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.StringRequest;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import app.auth.AccountStatusListener;
import app.auth.AuthenticatedJsonRequest;
import app.auth.CookieResponseListener;
import app.auth.NonceErrorListener;
import app.auth.NonceResponseListener;
import app.auth.RegistrationErrorListener;
import app.auth.CookieErrorListener;
import app.auth.UserInfoErrorListener;
import app.auth.UserLoginResponseListener;
import app.prefs.AppPreferences;
import app.prefs.AppUtils;

import com.android.volley.VolleyError;
import com.welvavia.app.utils.StoryApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {
    public LoginManager loginManager;
    /**
     * Receives the results forwarded from onActivityResult.
     */

  public CallbackManager callbackManager;
    /**
     * Assigned in onCreate and null before it.
     */
    public AppPreferences appPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        appPreferences=new AppPreferences(getApplicationContext());
        // AppUtils.loadingController is static, so each BaseActivity created replaces it. The
        // response handlers then dismiss the HUD of the most recently created activity.
        AppUtils.loadingController = new app.widget.hud.LoadingHud(this);

    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        // Only request code 2 is handled. If the first permission is denied, a RuntimeException is
        // thrown that nothing here catches. An empty result array, as when the request is
        // cancelled, passes without effect.
        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION:

                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    throw new RuntimeException("Location services are required in order to " +
                            "connect to a reader.");
                }
                break;
        }
    }

    public void checkFacebookUser(final String email, final String fbId, final String name) {

        String url = "https://stories.example/wp-json/sdr/v1/fbcheck";
        Cache cache = StoryApplication.getInstance().getRequestQueue().getCache();
        com.welvavia.app.utils.Snippets.invalidateAndGetQueue(cache, url, true).getCache().remove(url);
        String tag_string_req = "string_req_pos";

        Request<String> strReq = new StringRequest(Request.Method.POST,
                url.replace(" ", "%20"), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Statuses are compared case-insensitively. If "status" is missing, getString
                    // throws a JSONException; the catch below only prints it, and the HUD stays
                    // shown.
                    if (jsonObject.getString("status").equalsIgnoreCase("user_exists_api_created")) {

                        // Both "already exists" statuses dismiss the HUD and show the same dialog.
                        AppUtils.loadingController.dismissHud();
                        AppUtils.showPrettyDialog(BaseActivity.this, "Vous possédez déjà un compte, pour le récupérer cliquez sur mot de passe oublié", "Oops!");


                    } else if (jsonObject.getString("status").equalsIgnoreCase("user_exists_in_website_ask_to_login")) {

                        AppUtils.loadingController.dismissHud();
                        AppUtils.showPrettyDialog(BaseActivity.this, "Vous possédez déjà un compte, pour le récupérer cliquez sur mot de passe oublié", "Oops!");


                    } else if (jsonObject.getString("status").equalsIgnoreCase("user_not_found")) {

                        // When no email came from Facebook (the empty string), the server's
                        // "email_random" is used for registration instead. The password always
                        // comes from the response.
                        if (!"".equals(email)) {

                            fetchNonceAndRegister(BaseActivity.this, email, jsonObject.getString("password"), name);

                        } else {

                            fetchNonceAndRegister(BaseActivity.this, jsonObject.getString("email_random"), jsonObject.getString("password"), name);

                        }

                    } else if (jsonObject.getString("status").equalsIgnoreCase("user_exists_in_social_website")) {


                        // This branch and the next look up subscriptions by the returned user_id
                        // without dismissing the HUD here.
                        fetchSubscriptions(BaseActivity.this, jsonObject.getString("user_id"));

                    } else if (jsonObject.getString("status").equalsIgnoreCase("user_exists_api_fb_created")) {

                        fetchSubscriptions(BaseActivity.this, jsonObject.getString("user_id"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("", com.welvavia.app.utils.Snippets.appendTo(error, com.welvavia.app.utils.Snippets.newBuilder("Error: ")));
                AppUtils.dismissProgressDialog();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The headers ask for JSON and disable caching. The request body is form-encoded
                // from getParams.
                HashMap params = com.welvavia.app.utils.Snippets.mapOf(
                        "Accept", "application/json",
                        "Content-Type", "application/x-www-form-urlencoded");
                params.put("cache-control", "no-cache");
                return params;
            }

            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                // The email goes into the body as given, even when it is the empty string.
                params.put("fb_id", fbId);
                params.put("email", email);
                return params;
            }

        };

        // Volley's defaults are one retry and a backoff multiplier of 1. The timeout grows by
        // timeout × multiplier per retry: 5000 ms for the first try, 10000 ms for the retry.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(retryPolicy);
        StoryApplication.getInstance().addToRequestQueue(strReq, tag_string_req);

        // Fully expires any entry stored under the bare URL key, so a later lookup under that key
        // is not served as fresh.
        StoryApplication.getInstance().getRequestQueue().getCache().invalidate(url, true);


    }


    /**
     * callbackManager must be set before any activity result arrives, because it is called here
     * unconditionally.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(
                requestCode, resultCode, data);
    }


    /**
     * Static so it can be called with any BaseActivity. The email, password and name are passed on
     * to NonceResponseListener with the activity.
     */
    public static void fetchNonceAndRegister(final BaseActivity context, final String email, final String password, final String name) {

        String url = "https://stories.example/sdrmobileapi/get_nonce/?controller=user&method=register";
        Cache cache = StoryApplication.getInstance().getRequestQueue().getCache();
        com.welvavia.app.utils.Snippets.invalidateAndGetQueue(cache, url, true).getCache().remove(url);
        String tag_string_req = "string_req_pos";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url.replace(" ", "%20"), new NonceResponseListener(context, email, password, name), new NonceErrorListener(context));

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(retryPolicy);
        com.welvavia.app.utils.Snippets.addAndGetQueue(strReq, tag_string_req).getCache().invalidate(url, true);


    }


    public static void fetchSubscriptions(BaseActivity context, String userId) {

        String url = "https://stories.example/wp-json/sdr/v1/customer/subscriptions/";
        Cache cache = StoryApplication.getInstance().getRequestQueue().getCache();
        ((DiskBasedCache) com.welvavia.app.utils.Snippets.invalidateAndGetQueue((DiskBasedCache) cache, url, true).getCache()).remove(url);
        String tag_string_req = "string_req_pos";

        // userId is appended to the path without encoding. An empty userId requests the bare
        // subscriptions path.
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url + userId, new UserLoginResponseListener(context), new RegistrationErrorListener(context));

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(retryPolicy);
        ((DiskBasedCache) com.welvavia.app.utils.Snippets.addAndGetQueue(strReq, tag_string_req).getCache())
                .invalidate("https://stories.example/sdrmobileapi/get_nonce/?controller=user&method=register", true);


    }

    public static void registerUser(final BaseActivity context, final String email, final String password, String nonce, final String name) {

        String url = "https://stories.example/sdrmobileapi/user/register/?";
        Cache cache = StoryApplication.getInstance().getRequestQueue().getCache();
        com.welvavia.app.utils.Snippets.invalidateAndGetQueue(cache, url, true).getCache().remove(url);
        String tag_string_req = "string_req_pos";

        StringRequest strReq = new StringRequest(Request.Method.GET,
                (url+"username="+ encodeQueryValue(email.split("@")[0]) + "&email="+ encodeQueryValue(email) + "&nonce="+ encodeQueryValue(nonce) + "&display_name="+ encodeQueryValue(name) +"&notify=admin&user_pass=" + encodeQueryValue(password)).replace(" ", "%20"), new CookieResponseListener(context), new CookieErrorListener(context));

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(retryPolicy);
        com.welvavia.app.utils.Snippets.addAndGetQueue(strReq, tag_string_req).getCache().invalidate(url, true);


    }

    /**
     * The cache entry for the update_user_meta URL is removed, but the request itself goes to the
     * update_user_meta_vars URL. That request carries the encoded cookie, the autologin token and
     * two fixed "true" flags.
     */
    public static void updateUserMeta(final BaseActivity context, final String cookie, final String userId, final String autologinToken) {

        String url = "https://stories.example/sdrmobileapi/user/update_user_meta/?";
        Cache cache = StoryApplication.getInstance().getRequestQueue().getCache();
        com.welvavia.app.utils.Snippets.invalidateAndGetQueue(cache, url, true).getCache().remove(url);

        String varsUrl = "https://stories.example/sdrmobileapi/user/update_user_meta_vars/?";
        Request<String> authenticatedRequest = new AuthenticatedJsonRequest(context, Request.Method.POST,
                (varsUrl+"cookie="+encodeQueryValue(cookie)+"&sdr_api_user=true&sdr_api_fb_user=true"+"&sdr_api_autologin_token="+encodeQueryValue(autologinToken)).replace(" ", "%20"), new AccountStatusListener(context, userId), new UserInfoErrorListener(context));

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        authenticatedRequest.setRetryPolicy(retryPolicy);
        StoryApplication.getInstance().addToRequestQueue(authenticatedRequest, "string_req_pos");

        // Expires the cached entry under the vars URL that was just queued, not the URL removed
        // above.
        StoryApplication.getInstance().getRequestQueue().getCache().invalidate(varsUrl, true);

    }
    private static final int PERMISSION_REQUEST_LOCATION = 2;

    /**
     * String.valueOf turns null into the text "null", which is then encoded. URLEncoder
     * form-encodes spaces as "+", which this turns into %20: "Ana Lee" gives "Ana%20Lee". A
     * literal "+" in the input was already encoded as %2B, so the replace does not change it.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch is not expected to run; the checked
            // exception is wrapped as unchecked.
            throw new IllegalStateException(e);
        }
    }


}
