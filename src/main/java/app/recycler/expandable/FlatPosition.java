/*
 * Mutable result holder for unwrapPosition; it starts with no adapter and NO_POSITION.
 */
package app.recycler.expandable;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter and a position inside it.
 */
public class FlatPosition {

    public RecyclerView.Adapter adapter;
    public int position = RecyclerView.NO_POSITION;

    public FlatPosition() {
    }
}
