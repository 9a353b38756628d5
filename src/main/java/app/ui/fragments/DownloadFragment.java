package app.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.Slide;
import androidx.transition.Transition;

import com.android.volley.VolleyLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvavia.app.R;

import app.callback.ProgressListener;
import app.model.Story;
import app.prefs.AppPreferences;
import app.ui.adapter.HomeAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing the downloaded stories.
 *
 * @see Fragment
 */
public class DownloadFragment extends Fragment {

    /**
     * Stories read back from the downloads preference; replaced by an empty list when nothing is
     * stored.
     */
    public List<Story> items;
    public HomeAdapter adapter;

    public AppPreferences prefs;
    /**
     * Opens StoryDetailFragment for the clicked story, passed under the "product" key. Position
     * must index into items.
     */
    public ProgressListener itemClickListener = new ProgressListener() {
        @Override
        public void onProgress(int position, String Tag) {
            Fragment frg = null;

            frg = new StoryDetailFragment();
// An IllegalStateException while building or committing the navigation is logged and the click is
// dropped.
try{
            Bundle bundle = new Bundle();
            bundle.putParcelable("product", items.get(position));

            Transition transition = new Slide();
            transition.setStartDelay(0);
            transition.setDuration(150);

            frg.setArguments(bundle);
            frg.setExitTransition(transition);

            FragmentManager manager = getParentFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.main_frame, frg);
            ft.addToBackStack(null);
            ft.commit();
        }
    catch(IllegalStateException ex)
    {
        c.a.b.a.a_2.s("ex:", ex, "IllegalStateException");
    }


        }
    };



    /**
     * Download Fragment Constructor.
     */
    public DownloadFragment() {
        // Required empty public constructor
    }

    /*
     * Inflate Fragment Layout.
     *
     * @param inflater           Layout inflater.
     * @param container          Parent container.
     * @param savedInstanceState Saved instance state.
     * @return Inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.character_frg, container, false);
    }

    /**
     * Setup created view (Fragment).
     *
     * @param view               Created view.
     * @param savedInstanceState Saved instance state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("POSITION", "in DOWNLOAD FRAGMENT");
        try {
            // Initialize Application Prefernece
            prefs = new AppPreferences(getContext());

            setupViews();

            // The downloaded stories are kept as one JSON string in preferences.
            Gson gson = new Gson();
            String json = prefs.getDownload();
            // The TypeToken keeps Story as the element type at runtime; without it Gson would
            // build generic maps instead of Story objects.
            Type type = new TypeToken<List<Story>>() {}.getType();
            items = new ArrayList<>();
            items = gson.fromJson(json, type);

            // Gson returns null for a null or empty string, which is the case before anything has
            // been downloaded.
            if (items == null) {
                items = new ArrayList<>();
            }

            adapter = new HomeAdapter(items, getContext(), itemClickListener);
            throw null;

        } catch (Exception e) {
            // Logged, then rethrown unchanged.
            Log.e(VolleyLog.TAG,"onViewCreatedDownloadFragment",e);
            throw e;

        }
    }

    public final void setupViews() {

    }



}
