/*
 * Gson type token for a raw ArrayList; the owner fragment argument is ignored.
 */
package app.ui.fragments;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class ArrayListTypeToken extends TypeToken<ArrayList> {
        public ArrayListTypeToken(StoryDetailFragment owner) {
            super();
        }
    }
