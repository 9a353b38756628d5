/*
 * Turns the Graph /me reply from FacebookLoginCallback into a sign-in check. It reads the required
 * id and the optional name and email fields, shows the loading message, then calls
 * checkFacebookUser on the login handler's activity. Optional fields that are absent stay "", so
 * an account without an email is checked with an empty email.
 */
package app.auth;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.AppUtils;

public class FacebookProfileCallback implements GraphRequest.GraphJSONObjectCallback {
    public final FacebookLoginCallback loginHandler;

    public FacebookProfileCallback(FacebookLoginCallback loginHandler) {
        this.loginHandler = loginHandler;
    }

    @Override
    public void onCompleted(JSONObject user, GraphResponse response) {
        try {
            String fname = "", lname = "", email = "", id = "", gender = "", employer = "";
            URL profile_pic;

            // "id" is required: without it getString throws JSONException, and the catch ends the
            // callback before the check is made.
            id = user.getString("id");
            profile_pic = new URL("https://graph.facebook.com/" + id + "/picture?width=1080&height=1080");

            if (user.has("first_name"))  {
                fname = user.getString("first_name");
            }
            if (user.has("last_name"))  {
                lname = user.getString("last_name");
            }
            if (user.has("email"))  {
                email = user.getString("email");
            }
            if (user.has("gender"))  {
                gender = user.getString("gender");
            }
            if (user.has("work"))  {
                // Takes the last entry of the work array. An empty array asks for index -1, which
                // throws JSONException and also ends the callback before the check.
                employer = user.getJSONArray("work")
                        .getJSONObject(user.getJSONArray("work").length() - 1)
                        .getJSONObject("employer").getString("name");
            }

            AppUtils.showLoadingMessage();
            // The display name joins first and last name with a space. Only a first name "Ann"
            // gives "Ann ", and neither name gives a single space.
            loginHandler.activity.checkFacebookUser(email, id, fname + " " + lname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
}
