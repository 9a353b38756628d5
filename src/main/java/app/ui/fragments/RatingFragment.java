/*
 * Shows a rating dialog whose screens change in place: the rating bar reveals the validate button
 * once a non-zero value is picked. Clicks on that button move through stages. A top score leads to
 * a thank-you screen with a store button, and a lower score leads, one click later, to a comment
 * box. The listeners registered in onViewCreated share the view fields and the stage and rating
 * fields, so all of them see the same state.
 */
package app.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvavia.app.R;
import com.welvavia.app.ui.activities.MainActivity;

import app.model.Story;

public class RatingFragment extends Fragment {

    public static final int FIRST_STAGE = 0;

    public TextView titleText;
    public TextView descText;
    public TextView ratingInfoText;
    public TextView ratingMessageText;
    public EditText commentInput;
    public Button validateButton;
    public Button playStoreButton;
    public RatingBar ratingBar;
    public ImageView closeButton;

    /**
     * Click count on the validate button, starting at FIRST_STAGE; the click handler reads it to pick
     * which screen to show.
     */
    public int stage = FIRST_STAGE;

    /**
     * Last value reported by the rating bar, 0 until the user touches it; the validate handler
     * compares it with 5 to pick the store path.
     */
    public float rating = 0;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.activity_rating, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity().getApplicationContext());
        Log.d("POSITION", "in Ratings FRAGMENT");
        SharedPreferences sharedPref = getActivity().getSharedPreferences("storyapp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // The view references are kept in fields because the listeners below read and change them
        // long after this method returns.
        ratingBar = view.findViewById(R.id.ratingBar);

        ratingInfoText = view.findViewById(R.id.ratingInfoTextView);
        ratingMessageText = view.findViewById(R.id.ratingMessageTextView);

        titleText = view.findViewById(R.id.titleTextView);
        descText = view.findViewById(R.id.descTextView);
        commentInput = view.findViewById(R.id.editText);

        validateButton = view.findViewById(R.id.validateBtn);
        playStoreButton = view.findViewById(R.id.playStoreBtn);
        closeButton = view.findViewById(R.id.closeBtnModal);


        MainActivity mainActivity = (MainActivity) requireActivity();
        Bundle args = getArguments();
        Story story = null;
        // Without arguments the story stays null; with them, the parcelable under "item" is read,
        // which may also be null if the key is absent.
        if (args != null) {
            story = args.getParcelable("item");
        }

        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closing goes through the activity's back handling, so the fragment
                        // leaves the same way as with the system back key.
                        requireActivity().onBackPressed();
                    }
                }
        );

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                rating = v;
                // Selecting any star shows the validate button, and clearing the bar back to 0
                // hides it with GONE, so validation is only reachable with a non-zero rating.
                if (v > 0) {

                    ratingInfoText.setVisibility(View.VISIBLE);
                    ratingMessageText.setVisibility(View.INVISIBLE);
                    validateButton.setVisibility(View.VISIBLE);
                } else {
                    ratingInfoText.setVisibility(View.INVISIBLE);
                    ratingMessageText.setVisibility(View.VISIBLE);
                    validateButton.setVisibility(View.GONE);
                }
                // The text is set even when it is hidden; the float is concatenated directly, so a
                // rating of 4 shows "4.0/5 : excellent!".
                ratingInfoText.setText(v + "/5 : excellent!");
            }
        });


        validateButton.setOnClickListener(
                new Button.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Trace: with rating 5 on the first click, the store screen replaces the
                        // rating screen and validate is hidden. With rating 3, the first click
                        // changes nothing visible and only moves stage to 1.
                        if (stage == FIRST_STAGE && rating==5) {
                            validateButton.setVisibility(View.INVISIBLE);
                            playStoreButton.setVisibility(View.VISIBLE);
                            titleText.setText("Mille mercis !");
                            descText.setText("Nous sommes enchant\u00e9s de vous donner satisfaction.\n\nPourriez-vous nous aider en nous notant sur le store ?");
                            ratingInfoText.setVisibility(View.INVISIBLE);
                            ratingMessageText.setVisibility(View.INVISIBLE);
                            ratingBar.setVisibility(View.GONE);
                        } else if (stage == 1) {
                            commentInput.setVisibility(View.VISIBLE);
                            ratingInfoText.setVisibility(View.GONE);
                            ratingMessageText.setVisibility(View.GONE);
                            ratingBar.setVisibility(View.GONE);

                            validateButton.setText("Envoyer");
                            titleText.setText("Merci");
                            descText.setText("Vous ne nous avez pas donn\u00e9 la note maximale, ce qui laisse penser que des am\u00e9liorations sont possibles.\n\nPourriez-vous nous dire lesquelles ?");
                        }
                        // Incremented on every click whichever branch ran, so from stage 2 onward
                        // neither branch matches and clicks only raise the counter.
                        stage++;
                    }
                }
        );

        playStoreButton.setOnClickListener(
                new Button.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse("market://details?id=com.welvavia.app");
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // NO_HISTORY keeps the store screen out of the back stack once left, and
                        // MULTIPLE_TASK with NEW_DOCUMENT opens it as a separate task.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);


                        try {
                            // This throws ActivityNotFoundException when nothing handles the
                            // market scheme, which triggers the browser fallback below.
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            // No store app installed: fall back to the web page
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=com.welvavia.app")));
                        }
                    }
                }
        );

    }

}
