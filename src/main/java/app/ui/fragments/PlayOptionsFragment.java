/*
 * Play-options dialog offering continuous play or replay of items. Each button shares its
 * behaviour with its label: the start and continuous-label listeners reset the saga counter and
 * start from the beginning, while the two replay listeners keep the counter. Each listener posts
 * its work and backs out first, and every posted task reads items and prefs.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welvavia.app.R;
import com.welvavia.app.ui.activities.MainActivity;

import app.model.Story;
import app.prefs.AppPreferences;

import java.util.List;

/**
 * Play options fragment: continuous play or replay.
 *
 * @see Fragment
 */
public class PlayOptionsFragment extends Fragment {

    // View Variables

    public ImageView continuePlayButton;
    public ImageView replayButton;
    public ImageView closeButton;
    public TextView continuePlayLabel;
    public TextView replayLabel;
    public AppPreferences prefs;
    /**
     * Stories to play; nothing in this class assigns it, so the code that shows this fragment must
     * set it before any click.
     */
    public List<Story> items;

    /**
     * Play Options Fragment Constructor.
     */
    public PlayOptionsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The style is applied to the host's theme before inflating, so the dialog layout resolves
        // its attributes from it.
        getContext().getTheme().applyStyle(R.style.Theme_Transparent, true);
        View view = inflater.inflate(R.layout.play_option_dialog, container, false);
        continuePlayButton = view.findViewById(R.id.startContiniousPlayBtn);
        replayButton = view.findViewById(R.id.rePlayAtBtn);
        closeButton = view.findViewById(R.id.closeBtn2);
        continuePlayLabel = view.findViewById(R.id.textView65);
        replayLabel = view.findViewById(R.id.textView67);
        Log.d("POSITION", "in PLAY OPTIONS DIALOG FRAGMENT");

        prefs = new AppPreferences(getContext());



        // The host must be MainActivity; any other activity fails this cast.
        MainActivity context = (MainActivity) requireActivity();

        continuePlayButton.setOnClickListener(new StartContinuousListener(this,context));
        replayButton.setOnClickListener(new ReplayListener(this,context));
        continuePlayLabel.setOnClickListener(new ContinuousLabelListener(this,context));
        replayLabel.setOnClickListener(new ReplayLabelListener(this,context));
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The reset of the continuous flag is queued, so it runs after the back press
                // below.
                new Handler()
                        .post(
                                new Runnable() {
                                    @Override
                                    public void run() {

                                        prefs.setContinious(false);
                                    }
                                });



                requireActivity().onBackPressed();
            }
        });

        return view;
    }



}
