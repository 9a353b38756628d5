package app.recycler.selection;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The flat adapter over a two-level adapter that SelectionTracker toggles groups on.
 */
public abstract class SelectionModel extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ExpandableAdapterApi expandableAdapter;
    public PositionTranslator positionTranslator;
    public SelectionTracker.GroupExpandListener expandListener;
    public SelectionTracker.GroupCollapseListener collapseListener;
}
