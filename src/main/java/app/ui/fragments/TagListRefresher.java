/*
 * Keeps the SearchTask it was created with in a public final field, so code holding this Runnable
 * can reach that task.
 */
package app.ui.fragments;

/**
 * The Runnable that SearchFragment.SearchTask posts to the UI thread when the search screen opens.
 * The code gives it no work of its own: the tag terms are read by the fragment's delayed parse.
 */
public final class TagListRefresher implements Runnable {
    public final SearchFragment.SearchTask task;

    public TagListRefresher(SearchFragment.SearchTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
    }
}
