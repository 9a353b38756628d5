/*
 * No fields or methods beyond the empty constructor.
 */
package app.tree;

/**
 * An empty holder that SearchFragment creates and keeps.
 */
public class ItemBuffer {

    public ItemBuffer() {
    }
}
