/*
 * Signup error listener that closes the loading HUD, then reads a JSON body from server errors. A
 * server error whose body has status "OK" still carries on with signup: the cookie's fourth part
 * is passed to updateUserMeta. Status "error" shows a dialog. Other Volley errors, and server
 * errors with no response, stop after the HUD is closed.
 */
package app.content;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.welvavia.app.ui.activities.SignupActivity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.AppUtils;

public class SignupErrorResponseListener implements Response.ErrorListener {

    public final SignupActivity activity;

    public SignupErrorResponseListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        // loadingController.dismissHud() runs first for every kind of error, before any parsing.
        AppUtils.loadingController.dismissHud();

        String json = null;

        NetworkResponse response = error.networkResponse;
        // Only a ServerError that has a response gets its body parsed. Every other error ends
        // here.
        if (error instanceof ServerError && response != null) {
            try {
                // The body is decoded with the charset from the response headers, falling back to
                // utf-8 when none is given.
                json = new String(
                        response.data,
                        HttpHeaderParser.parseCharset(response.headers, "utf-8"));

                // Get the error that is send by the server
                JSONObject obj = new JSONObject(json);

                Log.e("Deeeeeep", "Error: " + obj.toString());

                try {
                    // The status is compared case-insensitively. A status other than "ok" or
                    // "error" does nothing further.
                    if (obj.getString("status").equalsIgnoreCase("OK")) {
                        String cookie = obj.getString("cookie");
                        String userId = obj.getString("user_id");

                        // The character class makes the pipe literal. For example, "a|b|c|d"
                        // splits into four parts, and index 3 is "d".
                        String[] sliceCookie = cookie.split("[|]");

                        // When the cookie has fewer than four parts, signup stops silently, since
                        // the HUD was already dismissed.
                        if (sliceCookie.length > 3) {
                            SignupActivity.updateUserMeta(this.activity, cookie, userId, sliceCookie[3]);
                        }

                    }else if(obj.getString("status").equalsIgnoreCase("error")){
                        String errorType = obj.getString("error");
                        // An exact match, ignoring case, on this server message maps to a French
                        // "e-mail already in use" dialog.
                        if(errorType.equalsIgnoreCase("Username already exists.")){
                            AppUtils.loadingController.dismissHud();
                            AppUtils.showPrettyDialog(this.activity, "Cette adresse email est déjà utilisée.", "Oops!");
                        }else{
                            // Any other error text from the server is shown verbatim.
                            AppUtils.showPrettyDialog(this.activity, obj.getString("error"), "Alert!");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e2) {
                // returned data is not JSONObject?
                e2.printStackTrace();
            }
        }


    }
}
