/*
 * Forwards a tile tap to the adapter's ItemClickListener along with the tile's position.
 */
package app.ui.adapter;

import android.view.View;

public class ThreeItemClickListener implements View.OnClickListener {

    public final ThreeItemAdapter adapter;
    public final int position;

    public ThreeItemClickListener(ThreeItemAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // Only the position identifies the tile; the second argument is always an empty string.
        adapter.listener.onItemClick(position, "");
    }
}
