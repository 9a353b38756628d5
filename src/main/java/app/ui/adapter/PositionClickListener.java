/*
 * Reports a tap on a card row to the CardItemAdapter's callback with its position.
 */
package app.ui.adapter;

import android.view.View;

public class PositionClickListener implements View.OnClickListener {
    public final CardItemAdapter owner;
    public final int position;

    public PositionClickListener(CardItemAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // Sends the position captured at bind time together with an empty string.
        owner.callback.onItemClick(position, "");
    }
}
