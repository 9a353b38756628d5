/*
 * Click handler for the replay label: it queues a ReplayLabelTask and then backs out of the
 * options screen.
 */
package app.ui.fragments;

import android.os.Handler;
import android.view.View;

import com.welvavia.app.ui.activities.MainActivity;

public class ReplayLabelListener implements View.OnClickListener{
    public final PlayOptionsFragment fragment;
    public final MainActivity activity;

    public ReplayLabelListener(PlayOptionsFragment fragment, MainActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Posting defers the task until onClick has returned and the back press has been issued.
        new Handler()
                .post(
                        new ReplayLabelTask(this));


        fragment.requireActivity().onBackPressed();

    }



}
