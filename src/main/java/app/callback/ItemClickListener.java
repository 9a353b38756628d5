/*
 * Callback for a list row click that receives the row position and a slug string.
 */
package app.callback;

public interface ItemClickListener {

    void onItemClick(int position, String slug);
}
