/*
 * Gson type token for List<Story>. The SplashJsonListener argument is accepted but never stored.
 */
package app.content;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.model.Story;

/**
 * Subclassing TypeToken keeps the List<Story> element type available to Gson at runtime.
 */
public class StoryListType extends TypeToken<List<Story>> {
    public StoryListType(SplashJsonListener owner) {
    }
}
