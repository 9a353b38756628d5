/*
 * Shows a reset-password form whose button hands the whole activity to ResetPasswordClickListener,
 * which reads the e-mail from it. The close button returns to LoginActivity, while the back key
 * only finishes this screen. Analytics records the view under the screen name Forget_password.
 */
package com.welvavia.app.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvavia.app.R;
import com.welvavia.app.base.BaseActivity;

import app.content.ResetPasswordClickListener;

/**
 * Reset password layout
 */
public class ResetPasswordActivity extends BaseActivity {
    public EditText emailField;
    public Button resetButton;
    /** The e-mail typed, as ResetPasswordClickListener reads it. */
    public String email;

    public ImageView closeButton;

    public FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Back only finishes this screen, without starting LoginActivity as the close button does.
     */
    @Override
    public void onBackPressed(){
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("storyapp", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // get references to edit texts
        emailField = findViewById(R.id.edt_email);

        resetButton = findViewById(R.id.btn_reinit_password);
        closeButton = findViewById(R.id.closeBtn);

        // The listener receives the activity itself, so emailField must be assigned before any
        // tap, as it is above.
        resetButton.setOnClickListener(new ResetPasswordClickListener(this));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new LoginActivity and then finishes, so this form is not left on the
                // back stack behind it.
                Intent intent = new Intent(ResetPasswordActivity.this,LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });



        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "Forget_password", null /* class override */);

    }



}
