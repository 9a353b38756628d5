/*
 * Handles the registration response. On "OK" it saves the user id and splits the cookie on pipes.
 * When the cookie has at least four parts, it calls updateUserMeta and saves the fourth part as
 * the auto-login token. On "error" it closes the HUD and shows a dialog. Any other status, or a
 * parse error, leaves the HUD up.
 */
package app.content;

import com.android.volley.Response;
import com.welvavia.app.ui.activities.SignupActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.AppUtils;

public class SignupResponseListener implements Response.Listener<String> {

    public final SignupActivity activity;

    public SignupResponseListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(response);
            String status = jsonobject.getString("status");

            if (status.equalsIgnoreCase("OK")) {
               String cookie = jsonobject.getString("cookie");
               String userId = jsonobject.getString("user_id");

               // Saved before the cookie is checked, so the user id stays stored even when the
               // cookie is too short to continue.
               this.activity.prefs.editor.putString("userId",userId);
               this.activity.prefs.editor.commit();

                // For example, "a|b|c|d|e" splits into five parts, and sliceCookie[3] is "d". A
                // cookie of fewer than four parts ends the flow with the HUD still showing.
                String[] sliceCookie = cookie.split("[|]");

                if(sliceCookie.length > 3) {
                    SignupActivity.updateUserMeta(this.activity,cookie,userId,sliceCookie[3]);
                    // Runs after updateUserMeta has been called with the same token.
                    this.activity.prefs.setAutologinToken(sliceCookie[3]);
                }
            }else if(status.equalsIgnoreCase("error")){
                String errorType = jsonobject.getString("error");
                // Both known duplicate-account messages lead to the same French "e-mail already in
                // use" dialog.
                if(errorType.equalsIgnoreCase("E-mail address is already in use.")){
                    AppUtils.loadingController.dismissHud();
                    AppUtils.showPrettyDialog(this.activity, "Cette adresse email est déjà utilisée", "Oops!");
                }else if(errorType.equalsIgnoreCase("Username already exists.")){
                    AppUtils.loadingController.dismissHud();
                    AppUtils.showPrettyDialog(this.activity, "Cette adresse email est déjà utilisée", "Oops!");
                }else{
                    AppUtils.loadingController.dismissHud();
                    // Unknown error text from the server is shown verbatim.
                    AppUtils.showPrettyDialog(this.activity, jsonobject.getString("error"), "Oops!");
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
