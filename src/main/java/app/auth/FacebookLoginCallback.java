/*
 * Starts the activity-side Facebook sign-in. After a successful login it asks the Graph API for
 * the user's profile using the new access token. The profile arrives later in
 * FacebookProfileCallback, which reaches back to the screen through this object's activity field.
 * Cancel and error only log and leave the screen as it is.
 */
package app.auth;

import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;
import com.welvavia.app.base.BaseActivity;

public class FacebookLoginCallback implements FacebookCallback<LoginResult> {
    public final BaseActivity activity;
    public FacebookLoginCallback(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(LoginResult result) {
        // Permission lists are only logged. Nothing here checks whether email was granted, so the
        // flow continues either way.
        Log.e("Deep", "Denied Permissions:" + result.getRecentlyDeniedPermissions());
        Log.e("Deep", "Granted Permissions:" + result.getRecentlyGrantedPermissions());
        final AccessToken token = result.getAccessToken();

        // Request the profile fields of the logged-in user
        GraphRequest graphRequest = GraphRequest.newMeRequest(token, new FacebookProfileCallback(this));
        Bundle parameters = new Bundle();
        // Field list for the /me request. The picture entry asks for a large picture sized 1080 by
        // 1080.
        parameters.putString(
                "fields",
                "id,name,about,email, location,education,birthday,age_range,gender,first_name,work,last_name," +
                        "picture.type(large).width(1080).height(1080)"
        );
        graphRequest.setParameters(parameters);
        // Runs off the calling thread, so onSuccess returns before the profile arrives.
        graphRequest.executeAsync();
    }

    @Override
    public void onCancel() {
        Log.e("FacebookException", "onCancel:");
    }

    @Override
    public void onError(FacebookException e) {
        Log.e("FacebookException", "Error:" + e);
    }
}
