/*
 * Compares the ids as strings, so the order is textual: id 10 sorts before id 9.
 */
package app.ui.fragments;

import java.util.Comparator;

import app.model.Book;

/**
 * Orders terms by term id (Book.bookId); terms with the same id count as one, as in Book.equals.
 */
public class BookComparator implements Comparator<Book> {

    @Override
    public int compare(Book b1, Book b2) {
        return String.valueOf(b1.bookId).compareTo(String.valueOf(b2.bookId));
    }
}
