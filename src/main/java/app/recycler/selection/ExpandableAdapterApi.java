package app.recycler.selection;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemAdapter;

import java.util.Collections;

/**
 * A two-level adapter as the expandable list library sees it, under the app's names: the library's
 * methods hand over to them, and the short forms of the bind methods to the long forms.
 */
public interface ExpandableAdapterApi<GVH extends RecyclerView.ViewHolder, CVH extends RecyclerView.ViewHolder> extends ExpandableItemAdapter<GVH, CVH> {

    /** The view type of the group row. */
    int getGroupViewType(int groupPosition);

    /** The view type of the child row. */
    int getChildViewType(int groupPosition, int childPosition);

    /** Whether the group starts expanded. */
    boolean isGroupExpandedAtStart(int groupPosition);

    boolean canExpandGroup(int groupPosition, boolean fromUser, Object payload);

    boolean canCollapseGroup(int groupPosition, boolean fromUser, Object payload);

    /** Whether a tap at x, y on the group row expands or collapses it. */
    boolean shouldToggleGroup(GVH holder, int groupPosition, int x, int y, boolean expand);

    @Override
    default int getGroupItemViewType(int groupPosition) {
        return getGroupViewType(groupPosition);
    }

    @Override
    default int getChildItemViewType(int groupPosition, int childPosition) {
        return getChildViewType(groupPosition, childPosition);
    }

    @Override
    default boolean getInitialGroupExpandedState(int groupPosition) {
        return isGroupExpandedAtStart(groupPosition);
    }

    @Override
    default boolean onHookGroupExpand(int groupPosition, boolean fromUser, Object payload) {
        return canExpandGroup(groupPosition, fromUser, payload);
    }

    @Override
    default boolean onHookGroupCollapse(int groupPosition, boolean fromUser, Object payload) {
        return canCollapseGroup(groupPosition, fromUser, payload);
    }

    @Override
    default boolean onCheckCanExpandOrCollapseGroup(GVH holder, int groupPosition, int x, int y, boolean expand) {
        return shouldToggleGroup(holder, groupPosition, x, y, expand);
    }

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
        return canExpandGroup(groupPosition, fromUser, null);
    }

    @Override
    default boolean onHookGroupCollapse(int groupPosition, boolean fromUser) {
        return canCollapseGroup(groupPosition, fromUser, null);
    }
}
