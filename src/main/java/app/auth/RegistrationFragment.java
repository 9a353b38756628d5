/*
 * Base fragment for Facebook sign-up. On view creation it registers a Facebook login callback
 * whose Graph profile result reaches checkFacebookUser. That method posts fb_id and email and,
 * depending on the server status, shows an existing-account dialog, requests a registration nonce
 * or fetches subscriptions. The static helpers each clear cache entries, show the progress dialog,
 * queue a Volley request with a 5000 ms timeout under the tag "string_req_pos" and hand the reply
 * to a listener class. The flow therefore moves on through listener callbacks, not return values.
 * startFacebookLogin must create callbackManager before onActivityResult can forward login
 * results.
 */
package app.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.StringRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.welvavia.app.R;
import com.welvavia.app.utils.StoryApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.AppPreferences;
import app.prefs.AppUtils;

/**
 * Subclasses supply only the layout. The Facebook callback, progress dialog and request helpers
 * all come from here.
 */
public abstract class RegistrationFragment extends Fragment {

    /**
     * Static, so every instance shares whichever preferences object startFacebookLogin built most
     * recently.
     */
    public static AppPreferences userPrefs;
    /**
     * Built in onCreateView as an untitled, transparent, non-cancelable dialog showing
     * progress_dialog_view.
     */
    public Dialog progressDialog;

    /**
     * Set in onAttach only when the context is an Activity, and null before that.
     */
    public FragmentActivity hostActivity;
    /**
     * Null until startFacebookLogin runs, which is why onActivityResult checks it before
     * forwarding.
     */
    public CallbackManager callbackManager;

    public LoginManager loginManager;

    public RegistrationFragment() {
        // Email format pattern; the compiled result is not kept
        Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
    }

    /**
     * Used when the server reports no user. It POSTs to the nonce endpoint and hands the reply,
     * together with the credentials to carry forward, to FragmentNonceResponseListener. It returns
     * as soon as the request is queued, without waiting for the reply.
     */
    public static void requestNonce(RegistrationFragment fragment, String email, String password, String displayName) {
        // Drop any cached response for this endpoint
        Cache cache = StoryApplication.getInstance().getRequestQueue().getCache();
        // With fullExpire true the entry is marked fully expired, and the next line then deletes
        // it, so no stored nonce reply can be reused.
        cache.invalidate("https://app.example/sdrmobileapi/get_nonce/?controller=user&method=register", true);
        StoryApplication.getInstance().getRequestQueue().getCache()
                .remove("https://app.example/sdrmobileapi/get_nonce/?controller=user&method=register");
        AppUtils.showProgressDialog(fragment.getActivity());
        String url = "https://app.example/sdrmobileapi/get_nonce/?controller=user&method=register".replace(" ", "%20");

        // Post the request.
        StringRequest nonceRequest = new StringRequest(
                Request.Method.POST,
                url,
                new FragmentNonceResponseListener(fragment, email, password, displayName),
                new FragmentNonceErrorListener(fragment));

        // 5000 ms first timeout, with Volley's default retry count and backoff multiplier. Each
        // retry adds timeout × multiplier, so with a multiplier of 1 a retry waits 10000 ms.
        nonceRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued under the tag "string_req_pos", which every helper in this class shares.
        StoryApplication.getInstance().addToRequestQueue(nonceRequest, "string_req_pos");
        StoryApplication.getInstance().getRequestQueue().getCache()
                .invalidate("https://app.example/sdrmobileapi/get_nonce/?controller=user&method=register", true);
    }

    /**
     * Loads the subscriptions for a user id and passes the reply to LoginResponseListener, with
     * failures going to FragmentRegistrationErrorListener. checkFacebookUser calls it for existing
     * accounts, and UpdateMetaResponseListener calls it after a new account's meta update.
     */
    public static void fetchSubscriptions(RegistrationFragment fragment, String userId) {
        // Drop any cached response for this endpoint
        DiskBasedCache cache = (DiskBasedCache) StoryApplication.getInstance().getRequestQueue().getCache();
        // Requires the queue's cache to be a DiskBasedCache; otherwise these casts throw
        // ClassCastException.
        cache.invalidate("https://app.example/wp-json/sdr/v1/customer/subscriptions/", true);
        ((DiskBasedCache) StoryApplication.getInstance().getRequestQueue().getCache())
                .remove("https://app.example/wp-json/sdr/v1/customer/subscriptions/");
        AppUtils.showProgressDialog(fragment.getActivity());
        // The user id is appended unencoded as the last path segment, so id "42" ends the path
        // with "/subscriptions/42".
        String url = "https://app.example/wp-json/sdr/v1/customer/subscriptions/" + userId;
        StringRequest sReq = new StringRequest(
                Request.Method.GET,
                url,
                new LoginResponseListener(fragment),
                new FragmentRegistrationErrorListener(fragment)
        );

        // Same 5000 ms timeout and default retry settings as the other helpers.
        sReq.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        StoryApplication.getInstance().addToRequestQueue(sReq, "string_req_pos");
        ((DiskBasedCache) StoryApplication.getInstance().getRequestQueue().getCache())
                .invalidate("https://app.example/sdrmobileapi/get_nonce/?controller=user&method=register", true);
    }

    /**
     * Creates the account. It builds a GET URL carrying username, email, nonce, display name, a
     * notify flag and the password as query parameters, and passes the reply to
     * FragmentCookieResponseListener.
     */
    public static void registerUser(RegistrationFragment fragment, String email, String password, String nonce, String displayName) {
        // Drop any cached response for this endpoint
        Cache cache = StoryApplication.getInstance().getRequestQueue().getCache();
        cache.invalidate("https://app.example/sdrmobileapi/user/register/?", true);
        StoryApplication.getInstance().getRequestQueue().getCache()
                .remove("https://app.example/sdrmobileapi/user/register/?");
        AppUtils.showProgressDialog(fragment.getActivity());
        // The username is the text before the first '@', so "name@domain" gives "name". An email
        // without '@' is used whole, because split then returns the full string.
        String url = "https://app.example/sdrmobileapi/user/register/?username=" +
                encodeParam(email.split("@")[0]) +
                "&email=" + encodeParam(email) +
                "&nonce=" + encodeParam(nonce) +
                "&display_name=" + encodeParam(displayName) +
                "&notify=admin" +
                "&user_pass=" + encodeParam(password);

        url = url.replace(" ", "%20");
        StringRequest strReq = new StringRequest(
                Request.Method.GET,
                url,
                new FragmentCookieResponseListener(fragment),
                new FragmentCookieErrorListener(fragment)
        );

        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        StoryApplication.getInstance().addToRequestQueue(strReq, "string_req_pos");
        StoryApplication.getInstance().getRequestQueue().getCache()
                .invalidate("https://app.example/sdrmobileapi/user/register/?", true);
    }

    // Encodes a value for use as a URL query parameter
    private static String encodeParam(String value) {
        try {
            // Form encoding turns spaces into '+' and '@' into %40, so "Ann Lee" is sent as
            // "Ann+Lee". A null value is sent as the text "null", since String.valueOf produces
            // that for null.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this raw fallback is not expected
            // to run.
            return String.valueOf(value);
        }
    }

    /**
     * Sends the cookie and autologin token from registration as query parameters, along with two
     * fixed API flags set to true. UpdateMetaResponseListener then continues to fetchSubscriptions
     * for userId.
     */
    public static void updateUserMeta(RegistrationFragment fragment, String cookie, String userId, String autologinToken) {
        // Drop any cached response for this endpoint
        Cache cache = StoryApplication.getInstance().getRequestQueue().getCache();
        cache.invalidate("https://app.example/sdrmobileapi/user/update_user_meta/?", true);
        StoryApplication.getInstance().getRequestQueue().getCache()
                .remove("https://app.example/sdrmobileapi/user/update_user_meta/?");
        AppUtils.showProgressDialog(fragment.getActivity());
        String url = "https://app.example/sdrmobileapi/user/update_user_meta_vars/?";
        // The cookie and token go in without URL encoding. Only spaces are rewritten below, so "a
        // b" becomes "a%20b" while characters such as '|' are sent as they are.
        url +=
                "cookie=" + cookie +
                        "&sdr_api_user=true&sdr_api_fb_user=true" +
                        "&sdr_api_autologin_token=" + autologinToken;
        url = url.replace(" ", "%20");
        // FragmentJsonRequest supplies the form-urlencoded and no-cache headers. All values travel
        // in the URL, not the body.
        Request<String> updateRequest = new FragmentJsonRequest(
                fragment,
                Request.Method.POST,
                url,
                new UpdateMetaResponseListener(fragment, userId),
                new FragmentUpdateErrorListener(fragment)
        );

        updateRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        StoryApplication.getInstance().addToRequestQueue(updateRequest, "string_req_pos");
        StoryApplication.getInstance().getRequestQueue().getCache()
                .invalidate("https://app.example/sdrmobileapi/user/update_user_meta_vars/?", true);
    }

    /**
     * Layout resource that onCreateView inflates; each subclass chooses it.
     */
    public abstract int getLayoutResId();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (callbackManager != null) {
            // The Facebook login result comes back as an activity result, and forwarding it here
            // is what fires the callback registered in startFacebookLogin.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        Log.i(VolleyLog.TAG, "onActivityResult requestCode:"+requestCode+" resultCode:"+resultCode);
    }

    /**
     * POSTs fb_id and email as form fields and branches on the reply's status. Two statuses show
     * the existing-account dialog, and "user_not_found" starts registration through requestNonce.
     * Two more statuses fetch subscriptions for the returned user_id, and any other status only
     * closes the progress dialog.
     */
    public void checkFacebookUser(String email, String fbId, String displayName) {
        // Drop any cached response for this endpoint
        Cache cache = StoryApplication.getInstance().getRequestQueue().getCache();
        cache.invalidate("https://app.example/wp-json/sdr/v1/fbcheck", true);
        StoryApplication.getInstance().getRequestQueue().getCache()
                .remove("https://app.example/wp-json/sdr/v1/fbcheck");
        String url = "https://app.example/wp-json/sdr/v1/fbcheck";
        AppUtils.showProgressDialog(getActivity());
        url = url.replace(" ", "%20");
        // Post the request.
        Request<String> fbCheckRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Closed before parsing, so it never stays open, whatever the status.
                        AppUtils.dismissProgressDialog();

                        try {
                            JSONObject jObj = new JSONObject(response);

                            // Each branch reads "status" again. If the key is missing,
                            // JSONException lands in the catch with the dialog already closed.
                            if (jObj.getString("status").equalsIgnoreCase("user_exists_api_created")) {
                                // Both existing-account statuses close the HUD and show the same
                                // message telling the user they already have an account and should
                                // use password recovery.
                                AppUtils.loadingController.dismissHud();
                                AppUtils.showPrettyDialog(getActivity() ,
                                        "Vous possédez déjà un compte, pour le récupérer cliquez sur mot de passe oublié" ,
                                        "Oops!");
                            } else if (jObj.getString("status").equalsIgnoreCase("user_exists_in_website_ask_to_login")) {
                                AppUtils.loadingController.dismissHud();
                                AppUtils.showPrettyDialog(getActivity() ,
                                        "Vous possédez déjà un compte, pour le récupérer cliquez sur mot de passe oublié" ,
                                        "Oops!");
                            } else if (jObj.getString("status").equalsIgnoreCase("user_not_found")) {
                                // A Facebook email is used when present. When it is empty, the
                                // server's "email_random" takes its place. The password always
                                // comes from the reply, so a reply lacking "password", or lacking
                                // "email_random" when the email is empty, throws JSONException and
                                // registration never starts.
                                if (!"".equals(email)) {
                                    requestNonce(
                                            RegistrationFragment.this,
                                            email,
                                            jObj.getString("password"),
                                            displayName
                                    );
                                } else {
                                    requestNonce(
                                            RegistrationFragment.this,
                                            jObj.getString("email_random"),
                                            jObj.getString("password"),
                                            displayName
                                    );
                                }
                            } else if (jObj.getString("status").equalsIgnoreCase("user_exists_in_social_website")) {
                                // Existing accounts, whether social or created through the
                                // Facebook API path, go straight to fetchSubscriptions with the
                                // server's user_id.
                                RegistrationFragment.fetchSubscriptions(RegistrationFragment.this, jObj.getString("user_id"));
                            } else if (jObj.getString("status").equalsIgnoreCase("user_exists_api_fb_created")) {
                                RegistrationFragment.fetchSubscriptions(RegistrationFragment.this, jObj.getString("user_id"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Logged at Volley debug level only; the user sees nothing but the dialog
                        // closing.
                        VolleyLog.d("", "Error: " + error.getMessage());
                        AppUtils.dismissProgressDialog();
                    }
                }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("cache-control", "no-cache");
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                // StringRequest form-encodes this map as the POST body using the request's
                // parameter encoding.
                Map<String, String> paramsVar = new HashMap<String, String>();
                paramsVar.put("fb_id", fbId);
                paramsVar.put("email", email);
                return paramsVar;
            }
        };

        // Same 5000 ms timeout and default retry settings as the static helpers.
        fbCheckRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        StoryApplication.getInstance().addToRequestQueue(fbCheckRequest, "string_req_pos");
        StoryApplication.getInstance().getRequestQueue().getCache()
                .invalidate("https://app.example/wp-json/sdr/v1/fbcheck", true);
    }

    /**
     * Prepares Facebook login for this fragment. It reloads preferences, creates a new
     * CallbackManager and registers a callback whose success path runs a Graph /me request into
     * FragmentFacebookProfileCallback. onCreateView calls it every time, so each new view replaces
     * the previous callback manager.
     */
    public void startFacebookLogin() {

        userPrefs = new AppPreferences(getContext());

        String fb_id = userPrefs.getUserId() , email = userPrefs.getUserEmail() , fb_name = userPrefs.getUserName();

        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();

        // The callback is registered when no user id is stored or the stored login flag is false,
        // that is, for anyone not already signed in.
        if (fb_id.isEmpty() || !userPrefs.getLogin()) {
            FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    Log.e("Deep", "Denied Permissions:" + result.getRecentlyDeniedPermissions());
                    Log.e("Deep", "Granted Permissions:" + result.getRecentlyGrantedPermissions());
                    final AccessToken token = result.getAccessToken();
                    // Request the profile fields of the logged-in user
                    GraphRequest graphRequest = GraphRequest.newMeRequest(token,
                            new FragmentFacebookProfileCallback(RegistrationFragment.this));
                    Bundle parameters = new Bundle();
                    parameters.putString(
                            "fields",
                            "id,name,about,email,location,education,birthday,age_range,gender,first_name,work,last_name," +
                                    "picture.type(large).width(1080).height(1080)"
                    );
                    graphRequest.setParameters(parameters);
                    // Asynchronous: the profile arrives later in FragmentFacebookProfileCallback,
                    // which then calls checkFacebookUser on this fragment.
                    graphRequest.executeAsync();
                }

                @Override
                public void onCancel() {
                    // Cancel and error only log; the user sees no dialog.
                    Log.e("FacebookException", "onCancel:");
                }

                @Override
                public void onError(FacebookException e) {
                    Log.e("FacebookException", "Error:" + e);
                }
            };

            // Registering only attaches the callback to callbackManager. It fires when
            // onActivityResult forwards the login result.
            loginManager.registerCallback(callbackManager, callback);

        } else if (!userPrefs.getLogin()) {
            checkFacebookUser(email , fb_id, fb_name);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Kept as the host activity only when the attaching context is an Activity.
            hostActivity = (FragmentActivity) context;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets this fragment contribute items to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation, so the Facebook callback is in place on every view creation, even
        // one whose inflation then fails.
        startFacebookLogin();

        try {
            View v = inflater.inflate(getLayoutResId(), container, false);

            Context cont = getContext();
            progressDialog = new Dialog(cont);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setContentView(R.layout.progress_dialog_view);
            // Non-cancelable: Back does not close it, so it closes only where code dismisses it.
            progressDialog.setCancelable(false);

            return v;
        } catch (Exception e) {
            // Logs with a tag naming this method and rethrows, so the failure still reaches the
            // caller.
            Log.e(VolleyLog.TAG, "onCreateViewBASERegistrationFragment", e);
            throw e;
        }
    }
}
