/*
 * Sign-in screen wiring: onCreate reads the purchase flag from the intent, finds the form views
 * and attaches one listener per control, and onResume binds the app-wide loading HUD to this
 * screen again. Facebook sign-in needs callbackManager to exist before the button is pressed,
 * because the result comes back through onActivityResult to that manager and from there to
 * FacebookLoginCallback.
 */
package com.welvavia.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.welvavia.app.R;
import com.welvavia.app.base.BaseActivity;

import java.util.Arrays;

import app.auth.FacebookLoginCallback;
import app.content.LoginClickListener;
import app.prefs.AppPreferences;
import app.prefs.AppUtils;

/**
 * The sign-in screen: e-mail and password (LoginClickListener), Facebook (FacebookLoginCallback),
 * and links to the sign-up and password-reset screens.
 */
public class LoginActivity extends BaseActivity {
    public EditText emailField, passwordField;
    public String email, password;
    public AppPreferences prefs;
    /**
     * Stays false unless the launching intent carries it; here it is passed on unchanged to the
     * sign-up screen.
     */
    public boolean isSubscriptionPurchaseNoAccount = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // getExtras returns null when the intent has no extras, which leaves the flag false.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isSubscriptionPurchaseNoAccount = extras.getBoolean("is_subscription_purchase_no_account");
        }
        prefs = new AppPreferences(getApplicationContext());
        emailField = findViewById(R.id.edt_email);
        passwordField = findViewById(R.id.edt_password);
        Button loginButton = findViewById(R.id.btn_login);
        TextView signupText = findViewById(R.id.txt_signup);
        TextView forgotPasswordText = findViewById(R.id.txt_forgot_password);
        Button facebookButton = findViewById(R.id.btn_facebook);

        // BaseActivity.onActivityResult hands the Facebook result to this manager.
        callbackManager = CallbackManager.Factory.create();

        loginButton.setOnClickListener(new LoginClickListener(this));

        signupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
                intent.putExtra("is_subscription_purchase_no_account", isSubscriptionPurchaseNoAccount);
                startActivity(intent);
            }
        });

        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ResetPasswordActivity.class));
            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is registered with this screen's activity at click time, just
                // before the login starts.
                loginManager = LoginManager.getInstance();
                loginManager.registerCallback(callbackManager, new FacebookLoginCallback(LoginActivity.this));
                // Logging out first drops any Facebook token already held, so every press asks
                // Facebook again and the callback gets a fresh LoginResult.
                loginManager.logOut();
                // Asking for the email permission does not guarantee an address; a profile can
                // come back without one.
                loginManager.logInWithReadPermissions(LoginActivity.this, Arrays.asList("email", "public_profile"));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loading HUD is app-wide: bind it to this screen again when the user comes back to it
        // (e.g. from the sign-up screen), before LoginClickListener shows it.
        AppUtils.loadingController = new app.widget.hud.LoadingHud(this);
    }
}
