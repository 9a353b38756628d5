/*
 * Two static helpers: layout inflation from a parent view's context, and error logging of an
 * exception followed by a suffix.
 */
package app.auth;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates adapter rows and logs caught exceptions.
 */
public class LayoutUtils {

    /**
     * parent only supplies the context; root and attach go to the inflater unchanged, so root may
     * be a different group.
     */
    public static View inflate(ViewGroup parent, int layout, ViewGroup root, boolean attach) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, root, attach);
    }

    /** Log.e(tag, e + suffix). */
    public static void logError(String tag, Exception e, String suffix) {
        Log.e(tag, e + suffix);
    }
}
