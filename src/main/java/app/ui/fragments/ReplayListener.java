/*
 * Click handler for the replay button, behaving like the replay label: it queues a ReplayTask,
 * then backs out of the options screen.
 */
package app.ui.fragments;

import android.os.Handler;
import android.view.View;

import com.welvavia.app.ui.activities.MainActivity;

public class ReplayListener  implements View.OnClickListener {
    public final PlayOptionsFragment fragment;
    public final MainActivity activity;

    public ReplayListener(PlayOptionsFragment fragment, MainActivity activity) {

        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The queued task runs after this method returns.
        new Handler()
                .post(
                        new ReplayTask(this));


        fragment.requireActivity().onBackPressed();

    }




}
