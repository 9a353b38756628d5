/*
 * Mutable box for one int of flags, starting at 0.
 */
package app.recycler.selection;

/**
 * The expand state flags of one row holder.
 */
public class PositionState {

    public int value;

    public PositionState() {
    }
}
