/*
 * Reports a tap on a hero row to the HeroAdapter's callback with the row's position.
 */
package app.ui.adapter;

import android.view.View;

public class HeroClickListener implements View.OnClickListener {
    public final HeroAdapter adapter;
    public final int position;

    public HeroClickListener(HeroAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }


    @Override
    public void onClick(View v) {
        // The position is the one captured at bind time, sent with an empty string.
        adapter.callback.onItemClick(position, "");
    }
}
