/*
 * Unlike the List<Story> tokens, this one captures ArrayList<Story>, so Gson builds that concrete
 * list type.
 */
package app.ui.fragments;

import com.google.gson.reflect.TypeToken;

import app.model.Story;

import java.util.ArrayList;

/**
 * Token that lets Gson read the saved list of stories. The fragment argument is unused.
 */
public class ItemListTypeToken extends TypeToken<ArrayList<Story>> {
    public ItemListTypeToken(SeriesFragment fragment) {
    }
}
