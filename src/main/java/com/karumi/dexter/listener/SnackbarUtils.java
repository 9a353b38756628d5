package com.karumi.dexter.listener;

import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

/** Utils class for snack bar */
public class SnackbarUtils {


    public static void show(View view, String message, int duration, String actionMessage, View.OnClickListener listener, BaseTransientBottomBar.BaseCallback<Snackbar> callback) {
        final Snackbar snackbar = Snackbar.make(view, message, duration);

        if (actionMessage != null && listener != null) {
            snackbar.setAction(actionMessage, listener);
        }
        if (callback != null) {
            snackbar.addCallback(callback);
        }

        // Hand the snackbar over to the snackbar manager so that it gets shown
        snackbar.show();
    }

}
