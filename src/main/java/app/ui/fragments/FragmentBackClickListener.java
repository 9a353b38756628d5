package app.ui.fragments;

import android.view.View;

/**
 * Forwards the click to onBackPressed on the result of storyTextFragment.requireActivity().
 */
public final class FragmentBackClickListener implements View.OnClickListener {
    public final StoryTextFragment storyTextFragment;

    public FragmentBackClickListener(StoryTextFragment storyTextFragment) {
        this.storyTextFragment = storyTextFragment;
    }

    @Override
    public final void onClick(View view) {
        this.storyTextFragment.requireActivity().onBackPressed();
    }
}
