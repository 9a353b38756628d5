package app.recycler.expandable;

/**
 * An adapter that wraps another one and can map its own positions to the inner adapter's.
 */
public interface FlatAdapterApi {

    /** Fills dest with the inner adapter and the position inside it (null and -1 if none). */
    void unwrapPosition(FlatPosition dest, int position);
}
