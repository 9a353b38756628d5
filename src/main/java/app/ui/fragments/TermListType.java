/*
 * Gson type token for List<Book>, which SearchFragment uses to parse stored terms.
 */
package app.ui.fragments;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.model.Book;

public class TermListType extends TypeToken<List<Book>> {
    public TermListType(SearchFragment fragment) {}
}
