/*
 * Captures the generic List<Story> type for Gson deserialization; the constructor stores nothing.
 */
package app.content;

import com.google.gson.reflect.TypeToken;

import app.model.Story;

import java.util.List;

public class SeriesListToken extends TypeToken<List<Story>> {
    public SeriesListToken(ContentRepository repository) {
    }
}
