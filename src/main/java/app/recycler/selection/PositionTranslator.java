/*
 * Walks the groups in order, counting one row per group plus its child count when the group is
 * expanded. The same walk turns a flat index into a packed group/child value and turns one back.
 * Expanding and collapsing only flip bit 31, so child counts survive. Each call is linear in the
 * number of groups.
 */
package app.recycler.selection;

/**
 * Maps flat list positions to packed group/child positions and back. Each entry of groupEntries
 * holds a group's child count in its low 31 bits and the expanded flag in bit 31.
 */
public class PositionTranslator {

    public static final long EXPANDED_FLAG = 0x80000000L;
    public static final long CHILD_COUNT_MASK = 0x7fffffffL;

    /**
     * Starts empty. isGroupExpanded and the expand methods do no range check, so they throw until
     * there is an entry for each group.
     */
    public long[] groupEntries = new long[0];

    public boolean isGroupExpanded(int group) {
        return (groupEntries[group] & EXPANDED_FLAG) != 0;
    }

    /** True when the group was collapsed and is now expanded. */
    public boolean expandGroup(int group) {
        if (isGroupExpanded(group)) {
            return false;
        }
        groupEntries[group] |= EXPANDED_FLAG;
        return true;
    }

    /** True when the group was expanded and is now collapsed. */
    public boolean collapseGroup(int group) {
        if (!isGroupExpanded(group)) {
            return false;
        }
        groupEntries[group] &= ~EXPANDED_FLAG;
        return true;
    }

    /** The packed position (child in the upper 32 bits, -1 for the group row) of a flat position. */
    public long getExpandablePosition(int flatPosition) {
        int position = 0;
        for (int group = 0; group < groupEntries.length; group++) {
            if (position == flatPosition) {
                return ((long) -1 << 32) | (group & 0xffffffffL);
            }
            position++;
            int children = isGroupExpanded(group) ? (int) (groupEntries[group] & CHILD_COUNT_MASK) : 0;
            // For example, with group 0 expanded with 2 children and group 1 collapsed with 3:
            // flat 0 is group 0, flat 2 is its child 1, flat 3 is group 1, and flat 4 gives -1.
            if (flatPosition < position + children) {
                return ((long) (flatPosition - position) << 32) | (group & 0xffffffffL);
            }
            position += children;
        }
        return -1L;
    }

    /** The flat position of a packed position, or -1 when it is not shown. */
    public int getFlatPosition(long packedPosition) {
        int group = (int) (packedPosition & 0xffffffffL);
        // The unsigned shift and the int cast keep the upper half, so a child value of -1 comes
        // back as -1.
        int child = (int) (packedPosition >>> 32);
        if (group < 0 || group >= groupEntries.length) {
            return -1;
        }
        int position = 0;
        for (int g = 0; g < group; g++) {
            position++;
            if (isGroupExpanded(g)) {
                position += (int) (groupEntries[g] & CHILD_COUNT_MASK);
            }
        }
        if (child == -1) {
            return position;
        }
        // A child of a collapsed group, or one past the count, is not shown. In the example above,
        // group 0 child 1 gives 0 + 1 + 1 = 2.
        if (!isGroupExpanded(group) || child >= (int) (groupEntries[group] & CHILD_COUNT_MASK)) {
            return -1;
        }
        return position + 1 + child;
    }
}
