/*
 * Gson TypeToken capturing List<Story>; the adapter argument is never stored.
 */
package app.ui.adapter;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.model.Story;

public class SeriesListTypeToken extends TypeToken<List<Story>> {
    public SeriesListTypeToken(SeriesAdapter adapter) {}
}
