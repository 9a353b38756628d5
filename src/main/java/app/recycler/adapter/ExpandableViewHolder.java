/*
 * Gives each view holder its own PositionState object and reads and writes its integer value
 * through the PositionedItem methods.
 */
package app.recycler.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.recycler.selection.PositionState;
import app.recycler.selection.PositionedItem;

public abstract class ExpandableViewHolder extends RecyclerView.ViewHolder implements PositionedItem {

    public final PositionState positionState;

    public ExpandableViewHolder(View view) {
        super(view);
        positionState = new PositionState();
    }

    @Override
    public int getPositionState() {
        return positionState.value;
    }

    @Override
    public void setPositionState(int state) {
        positionState.value = state;

    }

}
