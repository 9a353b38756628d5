/*
 * Opens SeriesFragment for a series tapped on the home screen. The series goes in a Bundle under
 * "hero", and the fragment is added over main_frame with a 150 ms slide in from the right. It goes
 * on the back stack, so back returns home.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.view.Gravity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.Slide;

import app.callback.ItemClickListener;
import com.welvavia.app.R;

import java.util.Objects;

/**
 * Opens SeriesFragment for the series at index position in homeFragment.seriesList. The str
 * argument is ignored.
 */
public final class SeriesClickListener implements ItemClickListener {
    public final HomeFragment homeFragment;

    public SeriesClickListener(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Override
    public final void onItemClick(int position, String str) {
        // A null homeFragment fails here with NullPointerException.
        Objects.requireNonNull(homeFragment);
        Fragment seriesFragment = new SeriesFragment();
        try {
            Bundle bundle = new Bundle();
            // position must be a valid index. An out-of-range position throws IndexOutOfBoundsException, which
            // the catch below does not handle.
            bundle.putParcelable("hero", homeFragment.seriesList.get(position));
            Slide transition = new Slide();
            transition.setSlideEdge(Gravity.RIGHT);
            transition.setStartDelay(0L);
            transition.setDuration(150L);
            seriesFragment.setArguments(bundle);
            seriesFragment.setEnterTransition(transition);
            // Throws IllegalStateException when homeFragment is not attached; the catch below logs
            // it.
            FragmentManager fragmentManager = homeFragment.getParentFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.main_frame, seriesFragment);
            transaction.hide(seriesFragment);
            transaction.show(seriesFragment);
            transaction.addToBackStack(null);
            // commit also throws IllegalStateException once state has been saved. That is logged,
            // and no screen opens.
            transaction.commit();
        } catch (IllegalStateException e) {
            com.welvavia.app.utils.Snippets.logError("ex:", e, "IllegalStateException");
        }
    }
}
