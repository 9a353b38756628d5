/*
 * Holds one process-wide, synchronized map from string keys to Typeface objects.
 */
package app.font;

import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {

    public static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

}
