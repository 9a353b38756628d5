/*
 * Per-card tap handler that forwards the bound position and the story's slug to the adapter's
 * ItemClickListener.
 */
package app.ui.adapter;

import android.view.View;

import app.model.Story;

public class SeriesItemClickListener implements View.OnClickListener {

    public final SeriesAdapter seriesAdapter;
    public final int position;
    public final Story item;

    public SeriesItemClickListener(SeriesAdapter seriesAdapter, int position, Story item) {
        this.seriesAdapter = seriesAdapter;
        this.position = position;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // The listener is read at click time, so reassigning it on the adapter takes effect for
        // cards already bound.
        seriesAdapter.listener.onItemClick(position, item.slug);
    }
}
