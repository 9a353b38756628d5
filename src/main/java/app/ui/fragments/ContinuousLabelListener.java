/*
 * Click handler for the continuous-play label: it queues a ContinuousLabelTask on the current
 * thread's looper, then backs out of the options screen.
 */
package app.ui.fragments;

import android.os.Handler;
import android.view.View;

import com.welvavia.app.ui.activities.MainActivity;

public class ContinuousLabelListener  implements View.OnClickListener {
    public final PlayOptionsFragment fragment;
    public final MainActivity activity;

    public ContinuousLabelListener(PlayOptionsFragment fragment, MainActivity activity) {

        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The task runs only after onClick returns, so the back press below is issued first.
        new Handler()
                .post(
                        new ContinuousLabelTask(this));


        fragment.requireActivity().onBackPressed();

    }

}
