/*
 * Starts continuous playback of the options fragment's story list from the first story, resetting
 * the saga counter and marking the run as starting.
 */
package app.ui.fragments;

import com.welvavia.app.ui.activities.MainActivity;

import org.json.JSONException;

public class ContinuousLabelTask implements Runnable {
    public final ContinuousLabelListener listener;

    public ContinuousLabelTask(ContinuousLabelListener listener) {

        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.prefs.setContinious(true);
        listener.fragment.prefs.setCounterStorySaga(0);
        listener.fragment.prefs.setContiniousStarting(true);
        MainActivity.currentStories = listener.fragment.items;
        try {
            // Needs a non-empty items list because get(0) throws on an empty one; a JSONException
            // is only printed, and the preference flags already written stay as set.
            listener.activity.playStories(listener.fragment.items.get(0).cover, listener.fragment.items);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

}
