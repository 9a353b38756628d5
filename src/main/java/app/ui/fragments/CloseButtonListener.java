package app.ui.fragments;

import android.view.View;

/**
 * Listener pour le bouton de fermeture dans CharacterFullImageFragment.
 * Ferme la vue en cours et retourne à l'écran précédent.
 */
public class CloseButtonListener implements View.OnClickListener {
    public final CharacterFullImageFragment fragment;
    
    public CloseButtonListener(CharacterFullImageFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(View v) {
        // Same as pressing back, so the previous back-stack entry reappears.
        fragment.requireActivity().onBackPressed();
    }
}
