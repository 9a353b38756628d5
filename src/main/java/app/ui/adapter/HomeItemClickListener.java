/*
 * One listener is created for each bound row. homeAdapter.listener is read at click time, so a
 * listener set on the adapter after binding still receives the click.
 */
package app.ui.adapter;

import android.view.View;

import app.model.Story;

/**
 * Position and item are fixed at bind time. A click passes the position and the item's slug to the
 * adapter's listener.
 */
public class HomeItemClickListener implements View.OnClickListener {

    public final HomeAdapter homeAdapter;
    public final int position;
    public final Story item;

    public HomeItemClickListener(HomeAdapter homeAdapter, int position, Story item) {
        this.homeAdapter = homeAdapter;
        this.position = position;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        homeAdapter.listener.onItemClick(position, item.slug);
    }
}
