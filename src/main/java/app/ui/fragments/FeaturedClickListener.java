package app.ui.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.callback.ProgressListener;
import com.welvavia.app.R;

import java.util.Objects;

/**
 * Opens SeriesDetailFragment for the saga at position i in searchFragment.matchedSagas. The str
 * argument is ignored.
 */
public final class FeaturedClickListener implements ProgressListener {
    public final SearchFragment searchFragment;

    public FeaturedClickListener(SearchFragment searchFragment) {
        this.searchFragment = searchFragment;
    }

    @Override
    public final void onProgress(int i, String str) {
        SearchFragment searchFragment = this.searchFragment;
        Objects.requireNonNull(searchFragment);
        Fragment seriesFragment = new SeriesDetailFragment();
        try {
            Bundle bundle = new Bundle();
            // i must be a valid index. An out-of-range i throws IndexOutOfBoundsException, which
            // the catch below does not handle.
            bundle.putParcelable("hero", searchFragment.matchedSagas.get(i));
            b.x.i_2 transition = new b.x.i_2();
            transition.O(5);
            transition.n = 0L;
            transition.o_2 = 200L;
            seriesFragment.x0(bundle);
            seriesFragment.i().k = transition;
            b.n.b.b0 fragmentManager = searchFragment.B;
            b.n.b.a_2 transaction = new b.n.b.a_2(fragmentManager);
            transaction.b(R.id.main_frame, seriesFragment);
            transaction.d((String) null);
            transaction.i();
        } catch (IllegalStateException e) {
            c.a.b.a.a_2.s("ex:", e, "IllegalStateException");
        }
    }
}
