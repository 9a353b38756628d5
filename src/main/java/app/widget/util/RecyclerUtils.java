/*
 * Static helpers: the ViewHolder under a touch point (null when no row is there), and a long that
 * packs a group index in its low 32 bits and a child index in its high 32.
 */
package app.widget.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row lookup under a touch point and the packed group/child positions of a two-level list.
 */
public class RecyclerUtils {

    public static RecyclerView.ViewHolder findViewHolderUnder(RecyclerView rv, float x, float y) {
        View child = rv.findChildViewUnder(x, y);
        return (child != null) ? rv.getChildViewHolder(child) : null;
    }

    public static int getGroupFromPacked(long packed) {
        return (int) (packed & 0xffffffffL);
    }

    /** -1 means the group row itself. */
    public static int getChildFromPacked(long packed) {
        return (int) (packed >>> 32);
    }

    public static long packGroupPosition(int group) {
        // Example: group 3 packs to 0xFFFFFFFF00000003, and unpacking that gives child -1 and
        // group 3.
        return ((long) -1 << 32) | (group & 0xffffffffL);
    }
}
