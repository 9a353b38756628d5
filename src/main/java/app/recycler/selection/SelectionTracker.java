/*
 * Turns a tap on a group row into an expand or collapse of the SelectionModel's expandable list.
 * The touch listener records the down point and item id. On a matching up within the touch slop,
 * it unwraps the tapped position through FlatAdapterApi wrappers down to the model, converts it to
 * a packed group and child position, and for group rows asks the expandable adapter whether to
 * toggle. It then updates the PositionTranslator, notifies the model of inserted or removed
 * children and of the changed group row, and informs the expand listener. The Parcelable
 * SelectionState carries selected ids handed in through the constructor.
 */
package app.recycler.selection;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.recycler.expandable.FlatAdapterApi;
import app.recycler.expandable.FlatPosition;
import app.ui.fragments.SeriesFragment;
import app.widget.util.RecyclerUtils;

public class SelectionTracker {

    /**
     * Rounded coordinates of the last down event, cleared to 0 on up or cancel.
     */
    public int downX;
    public int downY;
    /**
     * Largest movement in pixels still counted as a tap; it is 0 unless assigned, and the strict
     * comparison then never passes.
     */
    public int touchSlop;
    public RecyclerView recyclerView;
    public SelectionModel model;
    public GroupExpandListener expandListener;
    public GroupCollapseListener collapseListener;
    /**
     * NO_ID means no tap is pending.
     */
    public long pendingId = RecyclerView.NO_ID;
    /**
     * Set only when the constructor receives a SelectionState; otherwise null.
     */
    public SelectionState state;

    /**
     * Declares no methods; the tap handler casts the model's listener to SeriesFragment to call
     * onGroupExpand, so any other implementation fails that cast.
     */
    public interface GroupExpandListener {

    }

    public interface GroupCollapseListener {

    }

    public RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            // Without a model, every event passes through untouched.
            if (model != null) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        RecyclerView.ViewHolder downHolder = RecyclerUtils.findViewHolderUnder(recyclerView, event.getX(), event.getY());

                        // Adding 0.5 before truncating rounds positive coordinates, so 10.6
                        // becomes 11.
                        downX = (int) (event.getX() + 0.5f);
                        downY = (int) (event.getY() + 0.5f);

                        // Only holders that carry a position state start a tap; the id is NO_ID
                        // when the adapter has no stable ids, which leaves no tap pending.
                        if (downHolder instanceof PositionedItem) {
                            pendingId = downHolder.getItemId();
                        } else {
                            pendingId = RecyclerView.NO_ID;
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // The pending values are copied and reset before any check, so every up or
                        // cancel leaves no tap pending.
                        long id = pendingId;
                        int x = downX;
                        int y = downY;
                        pendingId = RecyclerView.NO_ID;
                        downX = 0;
                        downY = 0;
                        // Only an up completes a tap; a cancel just clears the state, and nothing
                        // happens while the list is computing layout.
                        if (id != RecyclerView.NO_ID && event.getActionMasked() == MotionEvent.ACTION_UP && !SelectionTracker.this.recyclerView.isComputingLayout()) {
                            int upX = (int) (event.getX() + 0.5f);
                            int upY = (int) (event.getY() + 0.5f);

                            // With a slop of 8 and a down at (100, 200), an up at (105, 203) is a
                            // tap, but an up at (108, 200) is not.
                            if (Math.abs(upX - x) < touchSlop && Math.abs(upY - y) < touchSlop) {
                                RecyclerView.ViewHolder upHolder = RecyclerUtils.findViewHolderUnder(recyclerView, event.getX(), event.getY());
                                // The same item id must be under the finger, so a list that
                                // changed between down and up does not toggle another row.
                                if (upHolder != null && upHolder.getItemId() == id) {

                                    RecyclerView.Adapter adapter = SelectionTracker.this.recyclerView.getAdapter();
                                    int position = upHolder.getLayoutPosition();
                                    int adapterPosition;
                                    adapterPosition = upHolder.getBindingAdapterPosition();
                                    // A layout position that differs from the binding position
                                    // means an update is pending, so the tap is dropped.
                                    if (position != adapterPosition) {
                                        position = RecyclerView.NO_POSITION;
                                    }

                                    // Unwrap the position through wrapping adapters down to the model
                                    SelectionModel targetModel = model;
                                    // One scratch object receives each unwrapped adapter and
                                    // position.
                                    FlatPosition flatPosition = new FlatPosition();
                                    if (adapter != null) {
                                        // Each pass maps the position one wrapper inward until the
                                        // model itself is reached.
                                        while (position != RecyclerView.NO_POSITION && adapter != targetModel) {
                                            // An adapter that cannot unwrap and is not the model
                                            // ends the walk without a position.
                                            if (!(adapter instanceof FlatAdapterApi)) {
                                                if (targetModel != null) {
                                                    position = RecyclerView.NO_POSITION;
                                                }
                                                break;
                                            }
                                            FlatAdapterApi wrapperAdapter = (FlatAdapterApi) adapter;
                                            // Reset before each call so an unwrap that sets
                                            // nothing yields a null adapter and ends the loop.
                                            flatPosition.adapter = null;
                                            flatPosition.position = RecyclerView.NO_POSITION;
                                            wrapperAdapter.unwrapPosition(flatPosition, position);
                                            position = flatPosition.position;
                                            adapter = flatPosition.adapter;
                                            if (adapter == null) {
                                                break;
                                            }
                                        }
                                        // The walk must end at the model itself; ending at any
                                        // other adapter makes the position unusable.
                                        if (targetModel != null && adapter != targetModel) {
                                            position = RecyclerView.NO_POSITION;
                                        }
                                    } else {
                                        position = RecyclerView.NO_POSITION;
                                    }

                                    if (position != RecyclerView.NO_POSITION) {
                                        View itemView = upHolder.itemView;
                                        // Local coordinates are relative to the row's drawn
                                        // position including translation: a row with top 300 and
                                        // translationY 20.4 is drawn at 320, so an up at y 330
                                        // gives localY 10.
                                        int translationX = (int) (itemView.getTranslationX() + 0.5f);
                                        int translationY = (int) (itemView.getTranslationY() + 0.5f);
                                        int localX = upX - (itemView.getLeft() + translationX);
                                        int localY = upY - (itemView.getTop() + translationY);
                                        SelectionModel selectionModel = model;
                                        if (selectionModel.expandableAdapter != null) {
                                            // The flat position is converted to a packed group and
                                            // child pair, which RecyclerUtils decodes.
                                            long expandablePosition = selectionModel.positionTranslator.getExpandablePosition(position);
                                            int groupPosition = RecyclerUtils.getGroupFromPacked(expandablePosition);
                                            // Only group items toggle
                                            if (RecyclerUtils.getChildFromPacked(expandablePosition) == -1) {
                                                // The requested state is the opposite of the current
                                                // one, and onCheckCanExpandOrCollapseGroup may still refuse it.
                                                boolean expand = !selectionModel.positionTranslator.isGroupExpanded(groupPosition);
                                                if (selectionModel.expandableAdapter.onCheckCanExpandOrCollapseGroup(upHolder, groupPosition, localX, localY, expand)) {
                                                    if (expand) {
                                                        // Expansion is checked again here and must be
                                                        // allowed by onHookGroupExpand before anything changes.
                                                        if (!selectionModel.positionTranslator.isGroupExpanded(groupPosition)
                                                                && selectionModel.expandableAdapter.onHookGroupExpand(groupPosition, true, null)) {
                                                            // expandGroup's result decides whether child
                                                            // insertion is announced; a group at flat position 4
                                                            // with 3 children inserts positions 5 to 7.
                                                            if (selectionModel.positionTranslator.expandGroup(groupPosition)) {
                                                                long packedGroup = RecyclerUtils.packGroupPosition(groupPosition);
                                                                int flatGroupPosition = selectionModel.positionTranslator.getFlatPosition(packedGroup);
                                                                // The child count is the low bits of the group's
                                                                // entry under CHILD_COUNT_MASK.
                                                                int childCount = (int) (PositionTranslator.CHILD_COUNT_MASK & selectionModel.positionTranslator.groupEntries[groupPosition]);
                                                                selectionModel.notifyItemRangeInserted(flatGroupPosition + 1, childCount);
                                                            }
                                                            // The group row is reported changed even when
                                                            // expandGroup returned false, so it rebinds either
                                                            // way.
                                                            long packedGroup = RecyclerUtils.packGroupPosition(groupPosition);
                                                            int flatGroupPosition = selectionModel.positionTranslator.getFlatPosition(packedGroup);
                                                            selectionModel.notifyItemRangeChanged(flatGroupPosition, 1, null);
                                                            GroupExpandListener expandCallback = selectionModel.expandListener;
                                                            // A set listener is cast to SeriesFragment and told
                                                            // of the expansion with fromUser true and a null
                                                            // payload.
                                                            if (expandCallback != null) {
                                                                ((SeriesFragment) expandCallback).onGroupExpand(groupPosition, true, null);
                                                            }
                                                        }
                                                    } else if (selectionModel.positionTranslator.isGroupExpanded(groupPosition)
                                                            && selectionModel.expandableAdapter.onHookGroupCollapse(groupPosition, true, null)) {
                                                        // Collapsing mirrors expanding: the group row's flat
                                                        // position after the collapse marks where the
                                                        // removed children began.
                                                        if (selectionModel.positionTranslator.collapseGroup(groupPosition)) {
                                                            long packedGroup = RecyclerUtils.packGroupPosition(groupPosition);
                                                            int flatGroupPosition = selectionModel.positionTranslator.getFlatPosition(packedGroup);
                                                            int childCount = (int) (PositionTranslator.CHILD_COUNT_MASK & selectionModel.positionTranslator.groupEntries[groupPosition]);
                                                            selectionModel.notifyItemRangeRemoved(flatGroupPosition + 1, childCount);
                                                        }
                                                        long packedGroup = RecyclerUtils.packGroupPosition(groupPosition);
                                                        int flatGroupPosition = selectionModel.positionTranslator.getFlatPosition(packedGroup);
                                                        selectionModel.notifyItemRangeChanged(flatGroupPosition, 1, null);
                                                        GroupCollapseListener collapseObserver = selectionModel.collapseListener;
                                                        if (collapseObserver != null) {
                                                            SeriesFragment fragment = (SeriesFragment) collapseObserver;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            }
            // Returning false never claims the gesture, so the RecyclerView and its rows still get
            // every event.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {

        }
    };

    /**
     * Parcelable holder of selected item ids; instances are only built from a Parcel.
     */
    public static class SelectionState implements Parcelable {

        public static final Creator<SelectionState> CREATOR = new Creator<SelectionState>() {

            @Override
            public SelectionState createFromParcel(Parcel in) {
                return new SelectionState(in);
            }

            @Override
            public SelectionState[] newArray(int size) {
                return new SelectionState[size];
            }
        };
        public final long[] selectedIds;

        public SelectionState(Parcel in) {
            // Reads the array in the layout that writeToParcel writes, so the two must change
            // together.
            selectedIds = in.createLongArray();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLongArray(selectedIds);
        }

    }

    /**
     * Any other Parcelable, or null, leaves state null.
     */
    public SelectionTracker(Parcelable state) {
        if (state instanceof SelectionState) {
            this.state = (SelectionState) state;
        }
    }

}
