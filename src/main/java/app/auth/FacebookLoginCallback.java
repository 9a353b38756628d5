package app.auth;

import android.os.Bundle;
import android.util.Log;

import c.f.e0.x;

import com.facebook.FacebookException;
import com.welvavia.app.base.BaseActivity;

public class FacebookLoginCallback implements c.f.g_2 {
    public final BaseActivity activity;
    public FacebookLoginCallback(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void b(Object o) {
        x result = (x) o;
        Log.e("Deep", "Denied Permissions:" + result.c);
        Log.e("Deep", "Granted Permissions:" + result.b);
        final c.f.a_2 token = result.a;

        // Request the profile fields of the logged-in user
        c.f.k_2 graphRequest = new c.f.k_2(token, "me", null, null, new c.f.j_2(new FacebookProfileCallback(this)));
        Bundle parameters2 = new Bundle();
        parameters2.putString(
                "fields",
                "id,name,about,email, location,education,birthday,age_range,gender,first_name,work,last_name," +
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
}
