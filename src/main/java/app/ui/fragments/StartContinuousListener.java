/*
 * Click handler for the start-continuous button: it queues a StartContinuousTask on the current
 * looper and backs out of the options screen.
 */
package app.ui.fragments;

import android.os.Handler;
import android.view.View;

import com.welvavia.app.ui.activities.MainActivity;

public class StartContinuousListener implements View.OnClickListener {
    public final PlayOptionsFragment fragment;
    public final MainActivity activity;

    public StartContinuousListener(PlayOptionsFragment fragment, MainActivity activity) {

        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Because the task is posted, the back press below is issued before it runs.
        new Handler()
                .post(
                        new StartContinuousTask(this));


        fragment.requireActivity().onBackPressed();

    }


}
