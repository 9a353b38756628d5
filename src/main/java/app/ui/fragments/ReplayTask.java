/*
 * Enables continuous play with the starting flag off and plays the fragment's story list from its
 * first cover; the saga counter is not reset.
 */
package app.ui.fragments;

import com.welvavia.app.ui.activities.MainActivity;

import org.json.JSONException;

public class ReplayTask implements Runnable {
    public final ReplayListener listener;

    public ReplayTask(ReplayListener listener) {

        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.prefs.setContinious(true);

        listener.fragment.prefs.setContiniousStarting(false);
        MainActivity.currentStories = listener.fragment.items;
        try {
            // Throws on an empty list; a JSONException is printed and ignored.
            listener.activity.playStories(listener.fragment.items.get(0).cover, listener.fragment.items);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

}
