package com.karumi.dexter.listener;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import c.g.a.e.x.o;
import c.g.a.e.x.p;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.karumi.dexter.R;

import java.util.ArrayList;

/** Utils class for snack bar */
public class SnackbarUtils {


    public static void show(View view, String message, int duration, String actionMessage, View.OnClickListener listener, BaseTransientBottomBar.f_2<Snackbar> callback) {
        final ViewGroup parent = findSuitableParent(view);
        if (parent == null) {
            throw new IllegalArgumentException(
                    "No suitable parent found from the given view. Please provide a valid view.");
        }

        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        final SnackbarContentLayout content =
                (SnackbarContentLayout)
                        inflater.inflate(
                                hasSnackbarButtonStyleAttr(parent.getContext())
                                        ? R.layout.mtrl_layout_snackbar_include
                                        : R.layout.design_layout_snackbar_include,
                                parent,
                                false);
        final Snackbar snackbar = new Snackbar(parent.getContext(), parent, content, content);
        ((SnackbarContentLayout)snackbar.f.getChildAt(0)).getMessageView().setText(message);
        snackbar.h = duration;

        if (actionMessage != null && listener != null) {
            TextView actionView = ((SnackbarContentLayout)snackbar.f.getChildAt(0)).getActionView();
            if (TextUtils.isEmpty(actionMessage)) {
                actionView.setVisibility(View.GONE);
                actionView.setOnClickListener(null);
                snackbar.u = false;
            } else {
                snackbar.u = true;
                actionView.setVisibility(View.VISIBLE);
                actionView.setText(actionMessage);
                actionView.setOnClickListener(new o(snackbar, listener));
            }
        }
        if (callback != null) {
            if (snackbar.p_2 == null) {
                snackbar.p_2 = new ArrayList<>();
            }
            snackbar.p_2.add(callback);
        }

        // Hand the snackbar over to the snackbar manager so that it gets shown
        p manager = p.b();
        int managerDuration = snackbar.i();
        p.b_2 managerCallback = snackbar.r;
        synchronized (manager.b) {
            if (manager.c(managerCallback)) {
                p.c_2 current = manager.d;
                current.b = managerDuration;
                manager.c.removeCallbacksAndMessages(current);
                manager.g(manager.d);
            } else {
                if (manager.d(managerCallback)) {
                    manager.e.b = managerDuration;
                } else {
                    manager.e = new p.c_2(managerDuration, managerCallback);
                }
                p.c_2 current = manager.d;
                if (current == null || !manager.a(current, 4)) {
                    manager.d = null;
                    manager.h();
                }
            }
        }
    }

    private static ViewGroup findSuitableParent(View view) {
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
                view = parent instanceof View ? (View) parent : null;
            }
        } while (view != null);

        // If we reach here then we didn't find a CoL or a suitable content view so we'll fallback
        return fallback;
    }

    private static boolean hasSnackbarButtonStyleAttr(Context context) {
        final int[] snackbarButtonStyleAttr = Snackbar.s;
        final TypedArray a = context.obtainStyledAttributes(snackbarButtonStyleAttr);
        final int snackbarButtonStyleResId = a.getResourceId(0, -1);
        final int snackbarTextViewStyleResId = a.getResourceId(1, -1);
        a.recycle();

        return snackbarButtonStyleResId != -1 && snackbarTextViewStyleResId != -1;
    }

}
