/*
 * Click listener that calls the terms fragment's own onBackPressed rather than the activity's, so
 * the fragment decides how to go back.
 */
package app.ui.fragments;

import android.view.View;

import com.welvavia.app.ui.fragments.TermsTipFragment;

public final class TermsBackClickListener implements View.OnClickListener {
    public final TermsTipFragment termsTipFragment;

    public TermsBackClickListener(TermsTipFragment termsTipFragment) {
        this.termsTipFragment = termsTipFragment;
    }

    @Override
    public final void onClick(View view) {
        this.termsTipFragment.onBackPressed();
    }
}
