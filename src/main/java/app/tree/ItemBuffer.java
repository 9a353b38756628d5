package app.tree;

/**
 * A buffer that SearchFragment creates (fields kk and gda) and never uses; only the no-arg
 * constructor is called.
 */
public class ItemBuffer {

    public ItemBuffer() {
    }
}
