/*
 * Shows a Snackbar attached to a suitable container found above a given view. show first calls
 * findSuitableParent, which climbs the view hierarchy. It prefers a CoordinatorLayout, then the
 * window's content FrameLayout, then the highest other FrameLayout it passed. show then builds the
 * Snackbar, attaches the optional action and callback, and displays it.
 */
package com.karumi.dexter.listener;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

/** Utils class for snack bar */
public class SnackbarUtils {


    public static void show(View view, String message, int duration, String actionMessage, View.OnClickListener listener, BaseTransientBottomBar.BaseCallback<Snackbar> callback) {
        final ViewGroup parent = findSuitableParent(view);
        // The parent is null only when the start view is null or no CoordinatorLayout or
        // FrameLayout exists up the chain.
        if (parent == null) {
            throw new IllegalArgumentException(
                    "No suitable parent found from the given view. Please provide a valid view.");
        }

        final Snackbar snackbar = Snackbar.make(parent, message, duration);

        // The action is added only when both its text and its listener are given.
        if (actionMessage != null && listener != null) {
            snackbar.setAction(actionMessage, listener);
        }
        if (callback != null) {
            snackbar.addCallback(callback);
        }

        // Hand the snackbar over to the snackbar manager so that it gets shown
        snackbar.show();
    }

    private static ViewGroup findSuitableParent(View view) {
        // Each FrameLayout passed overwrites this, so the fallback ends up as the highest one.
        ViewGroup fallback = null;
        do {
            if (view instanceof CoordinatorLayout) {
                // We've found a CoordinatorLayout, use it
                return (ViewGroup) view;
            } else if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    // If we've hit the decor content view, then we didn't find a CoL in the
                    // hierarchy, so use it.
                    return (ViewGroup) view;
                } else {
                    // It's not the content view but we'll use it as our fallback
                    fallback = (ViewGroup) view;
                }
            }

            if (view != null) {
                // Else, we will loop and crawl up the view hierarchy and try to find a parent
                final ViewParent parent = view.getParent();
                // A parent that is not a View, such as the window's view root, sets view to null
                // and ends the walk.
                view = parent instanceof View ? (View) parent : null;
            }
        } while (view != null);

        // If we reach here then we didn't find a CoL or a suitable content view so we'll fallback
        return fallback;
    }
}
