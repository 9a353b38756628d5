/*
 * Shows a character's image full screen and lets the user leave it. The layout is inflated in
 * onCreateView. onViewCreated then binds the views, hands the close icon to CloseButtonListener,
 * reads the Hero passed under "character" in the arguments and has Glide load its intro into the
 * avatar view. A tap on the close icon and a right swipe on the root layout both go through the
 * activity's back handling.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyLog;
import com.bumptech.glide.Glide;
import com.welvavia.app.R;

import app.model.Hero;
import app.prefs.SwipeTouchListener;

public class CharacterFullImageFragment extends Fragment {

    public Hero selectedCharacter;
    public ImageView closeImageView, avatarImageView;
    public ConstraintLayout constLayout;



    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.characterfullimg_frg, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        try {
            constLayout = view.findViewById(R.id.constraintLayout);
            avatarImageView = view.findViewById(R.id.imageAvatar);
            closeImageView = view.findViewById(R.id.closeImg);

            closeImageView.setOnClickListener(new CloseButtonListener(this));

            Bundle args = getArguments();
            // Without arguments no Hero is read, and the avatar view keeps whatever the layout
            // gives it.
            if (args != null) {
                selectedCharacter = args.getParcelable("character");
                Glide.with(requireActivity()).load(selectedCharacter.intro).into(avatarImageView);
            }
        } catch (Exception e) {
            // Any failure while binding views or starting the load is logged under Volley's tag
            // and then rethrown, so the crash still surfaces and is not hidden.
            Log.e(VolleyLog.TAG, "onViewCreatedCharactersFragment", e);
            throw e;
        }

        constLayout.setOnTouchListener(new SwipeTouchListener(getContext()) {
            @Override
            public void onSwipeRight() {
                requireActivity().onBackPressed();
            }
            
            @Override
            public void onSwipeLeft() {
                // Swipe gauche non géré pour cette page
            }
        });


        Log.d("POSITION", "in Character full image view fragment");

    }
}
