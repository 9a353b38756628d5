package app.resources;

public final class ResourceIds {

    /**
     * A one-element array, so it can be used wherever an integer array is expected.
     */
    public static final int[] singleResourceIds = {2130969000};

    /**
     * Ten consecutive integers in ascending order, each one greater than the previous.
     */
    public static final int[] resourceIds = {
            2130969181,
            2130969182,
            2130969183,
            2130969184,
            2130969185,
            2130969186,
            2130969187,
            2130969188,
            2130969189,
            2130969190,
    };
}
