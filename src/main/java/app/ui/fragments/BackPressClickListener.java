package app.ui.fragments;

import android.view.View;

/**
 * Forwards the click to onBackPressed on the result of themeFragment.requireActivity().
 */
public final class BackPressClickListener implements View.OnClickListener {
    public final ThemeFragment themeFragment;

    public BackPressClickListener(ThemeFragment themeFragment) {
        this.themeFragment = themeFragment;
    }

    @Override
    public final void onClick(View view) {
        this.themeFragment.requireActivity().onBackPressed();
    }
}
