/*
 * Get and set of a holder's flag int, stored by the implementing holder.
 */
package app.recycler.selection;

/**
 * A row holder that keeps its expand state flags.
 */
public interface PositionedItem {

    int getPositionState();

    void setPositionState(int state);
}
