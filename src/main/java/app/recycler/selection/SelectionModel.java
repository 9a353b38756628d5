/*
 * Abstract adapter base that only carries public fields: the wrapped two-level adapter, the
 * position translator, and the expand and collapse listeners. All are null until assigned.
 */
package app.recycler.selection;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemAdapter;

/**
 * The flat adapter over a two-level adapter that SelectionTracker toggles groups on.
 */
public abstract class SelectionModel extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ExpandableItemAdapter expandableAdapter;
    public PositionTranslator positionTranslator;
    public SelectionTracker.GroupExpandListener expandListener;
    public SelectionTracker.GroupCollapseListener collapseListener;
}
