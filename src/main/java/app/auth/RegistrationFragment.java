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

import c.f.e0.x;

import com.android.volley.VolleyError;
import com.facebook.FacebookException;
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

public abstract class RegistrationFragment extends Fragment {

    public static AppPreferences userPrefs;
    public Dialog progressDialog;

    public b.n.b.o hostActivity;
    public c.f.f_2 callbackManager;

    public c.f.e0.t loginManager;

    public RegistrationFragment() {
        // Email format pattern; the compiled result is not kept
        Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
    }

    public static void requestNonce(RegistrationFragment fragment, String email, String password, String displayName) {
        // Drop any cached response for this endpoint
        c.a.c.p.d_2 cache = (c.a.c.p.d_2) StoryApplication.getInstance().getRequestQueue().e;
        cache.e("https://app.example/sdrmobileapi/get_nonce/?controller=user&method=register", true);
        ((c.a.c.p.d_2) StoryApplication.getInstance().getRequestQueue().e)
                .m("https://app.example/sdrmobileapi/get_nonce/?controller=user&method=register");
        AppUtils.showProgressDialog(fragment.j());
        String url = "https://app.example/sdrmobileapi/get_nonce/?controller=user&method=register".replace(" ", "%20");

        // Post the request.
        c.a.c.p.i_2 jsonObjRequest = new c.a.c.p.i_2(
                1,
                url,
                new NonceResponseListener2(fragment, email, password, displayName),
                new NonceErrorListener2(fragment));

        jsonObjRequest.t = new c.a.c.d_2(5000, 1, 1.0F);

        StoryApplication.getInstance().addToRequestQueue(jsonObjRequest, "string_req_pos");
        ((c.a.c.p.d_2) StoryApplication.getInstance().getRequestQueue().e)
                .e("https://app.example/sdrmobileapi/get_nonce/?controller=user&method=register", true);
    }

    public static void fetchSubscriptions(RegistrationFragment fragment, String token) {
        // Drop any cached response for this endpoint
        c.a.c.p.d_2 cache = (c.a.c.p.d_2) StoryApplication.getInstance().getRequestQueue().e;
        cache.e("https://app.example/wp-json/sdr/v1/customer/subscriptions/", true);
        ((c.a.c.p.d_2) StoryApplication.getInstance().getRequestQueue().e)
                .m("https://app.example/wp-json/sdr/v1/customer/subscriptions/");
        AppUtils.showProgressDialog(fragment.j());
        String url = "https://app.example/wp-json/sdr/v1/customer/subscriptions/" + token;
        c.a.c.p.i_2 sReq = new c.a.c.p.i_2(
                0,
                url,
                new LoginResponseListener(fragment),
                new FragmentRegistrationErrorListener(fragment)
        );

        sReq.t = new c.a.c.d_2(5000, 1, 1.0F);

        StoryApplication.getInstance().addToRequestQueue(sReq, "string_req_pos");
        ((c.a.c.p.d_2) StoryApplication.getInstance().getRequestQueue().e)
                .e("https://app.example/sdrmobileapi/get_nonce/?controller=user&method=register", true);
    }

    public static void registerUser(RegistrationFragment fragment, String email, String password, String nonce, String displayName) {
        // Drop any cached response for this endpoint
        c.a.c.p.d_2 cache = (c.a.c.p.d_2) StoryApplication.getInstance().getRequestQueue().e;
        cache.e("https://app.example/sdrmobileapi/user/register/?", true);
        ((c.a.c.p.d_2) StoryApplication.getInstance().getRequestQueue().e)
                .m("https://app.example/sdrmobileapi/user/register/?");
        AppUtils.showProgressDialog(fragment.j());
        String url = "https://app.example/sdrmobileapi/user/register/?username=" +
                encodeParam(email.split("@")[0]) +
                "&email=" + encodeParam(email) +
                "&nonce=" + encodeParam(nonce) +
                "&display_name=" + encodeParam(displayName) +
                "&notify=admin" +
                "&user_pass=" + encodeParam(password);

        url = url.replace(" ", "%20");
        c.a.c.p.i_2 strReq = new c.a.c.p.i_2(
                0,
                url,
                new CookieResponseListener2(fragment),
                new CookieErrorListener(fragment)
        );

        strReq.t = new c.a.c.d_2(5000, 1, 1.0F);

        StoryApplication.getInstance().addToRequestQueue(strReq, "string_req_pos");
        ((c.a.c.p.d_2) StoryApplication.getInstance().getRequestQueue().e)
                .e("https://app.example/sdrmobileapi/user/register/?", true);
    }

    // Encodes a value for use as a URL query parameter
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    public static void updateUserMeta(RegistrationFragment fragment, String cookie, String token, String autologinToken) {
        // Drop any cached response for this endpoint
        c.a.c.p.d_2 cache = (c.a.c.p.d_2) StoryApplication.getInstance().getRequestQueue().e;
        cache.e("https://app.example/sdrmobileapi/user/update_user_meta/?", true);
        ((c.a.c.p.d_2) StoryApplication.getInstance().getRequestQueue().e)
                .m("https://app.example/sdrmobileapi/user/update_user_meta/?");
        AppUtils.showProgressDialog(fragment.j());
        String url = "https://app.example/sdrmobileapi/user/update_user_meta_vars/?";
        url +=
                "cookie=" + cookie +
                        "&sdr_api_user=true&sdr_api_fb_user=true" +
                        "&sdr_api_autologin_token=" + autologinToken;
        url = url.replace(" ", "%20");
        c.a.c.j_2 jsonObjRequest = new FragmentJsonRequest(
                fragment,
                1,
                url,
                new UpdateMetaResponseListener(fragment, token),
                new FragmentUpdateErrorListener(fragment)
        );

        jsonObjRequest.t = new c.a.c.d_2(5000, 1, 1.0F);

        StoryApplication.getInstance().addToRequestQueue(jsonObjRequest, "string_req_pos");
        ((c.a.c.p.d_2) StoryApplication.getInstance().getRequestQueue().e)
                .e("https://app.example/sdrmobileapi/user/update_user_meta_vars/?", true);
    }

    public abstract int getLayoutResId();

    @Override
    public void L(int requestCode, int resultCode, Intent data) {
        super.L(requestCode, resultCode, data);

        if (callbackManager != null) {
            ((c.f.d0.d_2) callbackManager).a(requestCode, resultCode, data);
        }

        Log.i(c.a.c.n_2.a, "onActivityResult requestCode:"+requestCode+" resultCode:"+resultCode);
    }

    public void checkFacebookUser(String username, String activeUserId, String DisplayName) {
        final String email = username;
        final String fb_id = activeUserId;
        // Drop any cached response for this endpoint
        c.a.c.p.d_2 cache = (c.a.c.p.d_2) StoryApplication.getInstance().getRequestQueue().e;
        cache.e("https://app.example/wp-json/sdr/v1/fbcheck", true);
        ((c.a.c.p.d_2) StoryApplication.getInstance().getRequestQueue().e)
                .m("https://app.example/wp-json/sdr/v1/fbcheck");
        String url = "https://app.example/wp-json/sdr/v1/fbcheck";
        AppUtils.showProgressDialog(j());
        url = url.replace(" ", "%20");
        // Post the request.
        c.a.c.j_2 jsonObjRequest = new c.a.c.p.i_2(
                1,
                url,
                new c.a.c.l_2.b_2() {
                    @Override
                    public void a(Object o) {
                        String response = (String) o;
                        AppUtils.dismissProgressDialog();

                        try {
                            JSONObject jObj = new JSONObject(response);

                            if (jObj.getString("status").equalsIgnoreCase("user_exists_api_created")) {
                                AppUtils.showPrettyDialog(j() ,
                                        "Vous possédez déjà un compte, pour le récupérer cliquez sur mot de passe oublié" ,
                                        "Oops!");
                            } else if (jObj.getString("status").equalsIgnoreCase("user_exists_in_website_ask_to_login")) {
                                AppUtils.showPrettyDialog(j() ,
                                        "Vous possédez déjà un compte, pour le récupérer cliquez sur mot de passe oublié" ,
                                        "Oops!");
                            } else if (jObj.getString("status").equalsIgnoreCase("user_not_found")) {
                                if (!"".equals(email)) {
                                    requestNonce(
                                            RegistrationFragment.this,
                                            email,
                                            jObj.getString("password"),
                                            DisplayName
                                    );
                                } else {
                                    requestNonce(
                                            RegistrationFragment.this,
                                            jObj.getString("email_random"),
                                            jObj.getString("password"),
                                            DisplayName
                                    );
                                }
                            } else if (jObj.getString("status").equalsIgnoreCase("user_exists_in_social_website")) {
                                RegistrationFragment.fetchSubscriptions(RegistrationFragment.this, jObj.getString("user_id"));
                            } else if (jObj.getString("status").equalsIgnoreCase("user_exists_api_fb_created")) {
                                RegistrationFragment.fetchSubscriptions(RegistrationFragment.this, jObj.getString("user_id"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new c.a.c.l_2.a_2() {
                    @Override
                    public void a(VolleyError error) {
                        c.a.c.n_2.b("", "Error: " + error.getMessage());
                        AppUtils.dismissProgressDialog();
                    }
                }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> n() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("cache-control", "no-cache");
                return headers;
            }

            @Override
            public Map<String, String> o() {
                Map<String, String> paramsVar = new HashMap<String, String>();
                paramsVar.put("fb_id", fb_id);
                paramsVar.put("email", email);
                return paramsVar;
            }
        };

        jsonObjRequest.t = new c.a.c.d_2(5000, 1, 1.0F);

        StoryApplication.getInstance().addToRequestQueue(jsonObjRequest, "string_req_pos");
        ((c.a.c.p.d_2) StoryApplication.getInstance().getRequestQueue().e)
                .e("https://app.example/wp-json/sdr/v1/fbcheck", true);
    }

    public void startFacebookLogin() {

        userPrefs = new AppPreferences(m());

        String fb_id = userPrefs.getUserId() , email = userPrefs.getUserEmail() , fb_name = userPrefs.getUserName();

        callbackManager = new c.f.d0.d_2();
        loginManager = c.f.e0.t.a();

        if (fb_id.isEmpty()) {
            c.f.g_2 co = new c.f.g_2() {
                @Override
                public void b(Object o) {
                    x result = (x) o;
                    Log.e("Deep", "Denied Permissions:" + result.c);
                    Log.e("Deep", "Granted Permissions:" + result.b);
                    final c.f.a_2 token = result.a;
                    // Request the profile fields of the logged-in user
                    c.f.k_2 graphRequest = new c.f.k_2(token, "me", null, null,
                            new c.f.j_2(new FragmentFacebookProfileCallback(RegistrationFragment.this)));
                    Bundle parameters2 = new Bundle();
                    parameters2.putString(
                            "fields",
                            "id,name,about,email,location,education,birthday,age_range,gender,first_name,work,last_name," +
                                    "picture.type(large).width(1080).height(1080)"
                    );
                    graphRequest.i_4 = parameters2;
                    graphRequest.e();
                }

                @Override
                public void a() {
                    Log.e("FacebookException", "onCancel:");
                }

                @Override
                public void c(FacebookException e) {
                    Log.e("FacebookException", "Error:" + e);
                }
            };

            loginManager.g(callbackManager, co);

        } else if (!userPrefs.getLogin()) {
            checkFacebookUser(email , fb_id, fb_name);
        }
    }

    @Override
    public void N(Context context) {
        super.N(context);
        if (context instanceof Activity) {
            hostActivity = (b.n.b.o) context;
        }
    }

    @Override
    public void h0(Bundle savedInstanceState) {
    }

    @Override
    public void Q(Bundle savedInstanceState) {
        super.Q(savedInstanceState);

        C0(true);
    }

    @Override
    public View T(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        startFacebookLogin();

        try {
            View v = inflater.inflate(getLayoutResId(), container, false);

            Context cont = m();
            progressDialog = new Dialog(cont);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setContentView(R.layout.progress_dialog_view);
            progressDialog.setCancelable(false);

            return v;
        } catch (Exception e) {
            Log.e(c.a.c.n_2.a, "onCreateViewBASERegistrationFragment", e);
            throw e;
        }
    }
}
