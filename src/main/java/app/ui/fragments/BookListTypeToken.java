/*
 * Gson type token for List<Book>; its loader argument is never stored.
 */
package app.ui.fragments;

import com.google.gson.reflect.TypeToken;

import app.model.Book;

import java.util.List;

/**
 * Captures List<Book> so that Gson keeps the element type when deserializing.
 */
public class BookListTypeToken extends TypeToken<List<Book>> {
        public BookListTypeToken(StoryDetailFragment.BookListLoader loader) {
            super();
        }
    }
