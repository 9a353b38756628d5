/*
 * Options modal for one story: it reads the story and its list from the arguments, wires the
 * listen, sleep, read, download and close actions, and sets which buttons show. Listen and sleep
 * store the day or night mode, pick the story by its 1-based number in readerName, start playback
 * through MainActivity and then back out; read stacks a StoryTextFragment above. After wiring, the
 * track JSON for the current mode is parsed into durations and trackNames, and the count of
 * matching mp3 files in filesDir decides whether download is offered.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.Slide;
import androidx.transition.Transition;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvavia.app.R;
import com.welvavia.app.ui.activities.MainActivity;

import app.model.Story;
import app.prefs.AppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Story options modal: listen, sleep, read and download.
 *
 * @see Fragment
 */
public class ModalFragment extends Fragment {

    // View Variables
    public ImageView closeButton;
    public ImageView listenButton;
    public ImageView downloadButton;
    public ImageView karaokeButton;
    public ImageView readButton;
    public ImageView sleepButton;
    /**
     * Story this modal acts on, taken from the "item" argument; onViewCreated dereferences it, so
     * that argument is required.
     */
    public Story item;
    /**
     * Story list from the "list" argument, passed to playback and indexed by the story number; the
     * argument replaces this initial empty list and is null when the key is missing.
     */
    public List<Story> items = new ArrayList<>();
    public File filesDir;
    /**
     * Positive durations parsed by parseTracks, kept index-aligned with trackNames.
     */
    public ArrayList<Integer> durations = new ArrayList<>();
    /**
     * Track names whose duration was positive; its size bounds the downloaded-file check.
     */
    public ArrayList<String> trackNames = new ArrayList<>();
    public AppPreferences prefs;


    public ModalFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.activity_modal, container, false);

        return layoutView;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("POSITION", "in MODAL FRAGMENT");
        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity().getApplicationContext());
        prefs = new AppPreferences(getContext());
        // App-private files directory where downloaded tracks are looked up.
        filesDir = requireActivity().getFilesDir();
        // Find view by id's
        listenButton = view.findViewById(R.id.ecouterBtn);
        sleepButton = view.findViewById(R.id.dormirBtn);
        readButton = view.findViewById(R.id.lireBtn);
        downloadButton = view.findViewById(R.id.downloadBtn);
        karaokeButton = view.findViewById(R.id.karaconterBtn);
        closeButton = view.findViewById(R.id.closeBtnModal);
        ImageView overlayImageView = view.findViewById(R.id.overlayImageView);
        // Get arguments data.
        if (this.getArguments() != null) {
            this.item = this.getArguments().getParcelable("item");
            items = this.getArguments().getParcelableArrayList("list");

        }

        // finish activity
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requireActivity().onBackPressed();
            }
        });
        listenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // commit writes the day mode synchronously, before playback is requested.
                prefs.editor.putString("day_night", "day");
                prefs.editor.commit();
                prefs.setContinious(false);


                // readerName holds the 1-based story number: "3" sets the saga counter to 2 and
                // plays items.get(2). A null or empty value means story 1; non-numeric text throws
                // NumberFormatException.
                int storyNumber = 1;
                if (item.readerName != null && !item.readerName.equals("")) {
                    storyNumber = Integer.parseInt(item.readerName);
                }
                prefs.setCounterStorySaga(storyNumber - 1);
                MainActivity.currentStories = items;

                try {
                    if (getActivity() != null || isAdded()) {

                        // With a single story the counter is forced to 0 and that story plays,
                        // whatever readerName says.
                        if (items.size() > 1) {
                            ((MainActivity) getActivity()).playStories(items.get(storyNumber - 1).cover, items);

                        } else {
                            prefs.setCounterStorySaga(0);
                            ((MainActivity) getActivity()).playStories(items.get(0).cover, items);

                        }
                    }
                } catch (JSONException e) {


                }
                // Back only after playback was requested, while the activity is still attached.
                requireActivity().onBackPressed();


            }
        });

        sleepButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prefs.editor.putString("day_night", "night");
                prefs.editor.commit();
                prefs.setContinious(false);
                // Unlike listen, readerName is parsed without an empty check, so a null or empty
                // value throws NumberFormatException.
                int storyNumber = Integer.parseInt(item.readerName);

                prefs.setCounterStorySaga(storyNumber - 1);
                List<Story> sleepStory = new ArrayList<>();
                sleepStory.add(item);
                try {

                if (getActivity() != null || isAdded()) {
                    // Sleep plays the story's link rather than its cover; the index rules match
                    // listen.
                    if (items.size() > 1) {
                        ((MainActivity) getActivity()).playStories(items.get(storyNumber - 1).link, items);


                    } else {
                        prefs.setCounterStorySaga(0);
                        ((MainActivity) getActivity()).playStories(items.get(0).link, items);

                    }
                }
                } catch (JSONException e) {


                }
                requireActivity().onBackPressed();

            }
        });

        downloadButton.setOnClickListener(new StoragePermissionClickListener(this));
        readButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Fragment frg = null;
                frg = new StoryTextFragment();
                try{
                Bundle bundle = new Bundle();
                bundle.putParcelable("product", item);

                Transition transition = new Slide();
                transition.setStartDelay(0);
                transition.setDuration(100);

                frg.setArguments(bundle);
                frg.setExitTransition(transition);

                FragmentManager manager = getParentFragmentManager();
                FragmentTransaction ft = manager.beginTransaction();
                // add rather than replace keeps this modal underneath, so backing out of the text
                // returns here.
                ft.add(R.id.main_frame, frg);
                ft.show(frg);
                ft.setPrimaryNavigationFragment(frg);
                ft.addToBackStack(null);
                ft.commit();
            }
            catch(IllegalStateException ex)
            {
                // An IllegalStateException, such as one from committing after the state was saved,
                // is only logged.
                com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
            }

            }
        });
        karaokeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
        // Show the read button only for items that have a text.
        if (item.free) {
            readButton.setVisibility(View.VISIBLE);
        } else {
            readButton.setVisibility(View.INVISIBLE);
        }
        // Day mode reads tracks from cover and any other mode from link; null or empty JSON leaves
        // both track lists empty.
        if (prefs.getDayNight().equalsIgnoreCase("day")) {
            if (item.cover != null && !TextUtils.isEmpty(item.cover)) {
                parseTracks(item.cover);
            }
        } else {
            if (item.link != null && !TextUtils.isEmpty(item.link)) {
                parseTracks(item.link);
            }
        }
        String dayOrNight = prefs.getDayNight();
        String modeSuffix = "";
        if (dayOrNight.equalsIgnoreCase("day")) {
            modeSuffix = "Day";
        } else {
            modeSuffix = "Night";
        }
        int downloadedCount = 0;
        for (int i = 0; i < trackNames.size(); i++) {
            // Downloaded files are named by category, track index and mode suffix: category
            // "Tales", index 0 and day mode give Tales0Day.mp3.
            String filepath = item.category + i + modeSuffix + ".mp3";
            File file = new File(filesDir, filepath);
            if (file.exists()) {
                downloadedCount++;
            }
        }
        // Any single downloaded track hides the download button; otherwise it is shown only for
        // subscribers.
        if (downloadedCount > 0) {
            downloadButton.setVisibility(View.GONE);
        } else if (prefs.getSubscription()) {
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.GONE);
        }
    }



    /**
     * Parses a JSON object with parallel "tracks" and "durations" arrays, keeping each track whose
     * duration is positive. Both lists are replaced first, so a parse failure leaves them empty or
     * holding only the tracks read before the error.
     */
    public final void parseTracks(String trackArray) {
        this.durations = new ArrayList<Integer>();
        this.trackNames = new ArrayList<String>();
        try {
            JSONObject jObj = new JSONObject(trackArray);
            JSONArray tracks = jObj.getJSONArray("tracks");
            JSONArray durations = jObj.getJSONArray("durations");

            for (int i = 0; i < tracks.length(); i++) {
                int duration = -1;
                try { // Try catch is to handle crash if duration has not set on server.
                    // A duration string such as "95.0" fails parseInt, and getInt then coerces it
                    // to 95; if getInt also fails, its JSONException ends the whole loop.
                    duration = Integer.parseInt(durations.getString(i));
                } catch (Exception e) {
                    duration = durations.getInt(i);
                }

                // A zero or negative duration drops its track too, so both lists stay aligned by
                // index.
                if (duration > 0) {
                    this.durations.add(duration);
                    this.trackNames.add(tracks.getString(i));

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
