/*
 * Turns continuous play on without the starting flag and plays the options fragment's stories from
 * the first one's cover, leaving the saga counter as stored.
 */
package app.ui.fragments;

import com.welvavia.app.ui.activities.MainActivity;

import org.json.JSONException;

public class ReplayLabelTask implements Runnable {
    public final ReplayLabelListener listener;

    public ReplayLabelTask(ReplayLabelListener listener) {

        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.prefs.setContinious(true);
        listener.fragment.prefs.setContiniousStarting(false);

        MainActivity.currentStories = listener.fragment.items;
        try {
            // items must be non-empty; a JSONException is only printed.
            listener.activity.playStories(listener.fragment.items.get(0).cover, listener.fragment.items);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

}
