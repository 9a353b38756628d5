/*
 * Gson type token used to decode the favourites JSON into a list of Story.
 */
package app.ui.adapter;

import com.google.gson.reflect.TypeToken;

import app.model.Story;

import java.util.List;

public class StoryListTypeToken extends TypeToken<List<Story>> {
    public StoryListTypeToken(SagaAdapter adapter) {
    }
}
