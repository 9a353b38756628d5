package app.content;

import com.google.gson.reflect.TypeToken;

import app.model.Story;

import java.util.List;

/**
 * Gson type token for a List of Story. The repository argument is ignored.
 */
public class GenreListToken extends TypeToken<List<Story>> {
    public GenreListToken(ContentRepository repository) {
    }
}
