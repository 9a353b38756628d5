package app.ui.fragments;

import com.google.gson.reflect.TypeToken;

import app.model.Book;

import java.util.List;

/**
 * Captures List<Book> so that Gson keeps the element type when deserializing.
 */
public class StoryListTypeToken extends TypeToken<List<Book>> {
        public StoryListTypeToken(StoryDetailFragment.BookListLoader loader) {
            super();
        }
    }
