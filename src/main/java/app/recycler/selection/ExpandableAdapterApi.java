package app.recycler.selection;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemAdapter;

import java.util.Collections;

/**
 * A two-level adapter as the expandable list library sees it. The short forms of the bind and
 * hook methods hand over to the long forms, which adapters implement.
 */
public interface ExpandableAdapterApi<GVH extends RecyclerView.ViewHolder, CVH extends RecyclerView.ViewHolder> extends ExpandableItemAdapter<GVH, CVH> {

    @Override
    default void onBindGroupViewHolder(GVH holder, int groupPosition, int viewType) {
        onBindGroupViewHolder(holder, groupPosition, viewType, Collections.emptyList());
    }

    @Override
    default void onBindChildViewHolder(CVH holder, int groupPosition, int childPosition, int viewType) {
        onBindChildViewHolder(holder, groupPosition, childPosition, viewType, Collections.emptyList());
    }

    @Override
    default boolean onHookGroupExpand(int groupPosition, boolean fromUser) {
        return onHookGroupExpand(groupPosition, fromUser, null);
    }

    @Override
    default boolean onHookGroupCollapse(int groupPosition, boolean fromUser) {
        return onHookGroupCollapse(groupPosition, fromUser, null);
    }
}
