/*
 * Gson type token for List<Story>; its HomeAdapter argument is ignored.
 */
package app.ui.adapter;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.model.Story;

/**
 * Subclassing keeps List<Story> at runtime so Gson knows the element type.
 */
public class HomeListTypeToken extends TypeToken<List<Story>> {
    public HomeListTypeToken(HomeAdapter adapter) {}
}
