/*
 * Binds Book records into home_three_item_view tiles for a RecyclerView, showing the genre as the
 * title and loading the author field as an image source through Glide. ThreeItemViewHolder caches
 * a tile's views. Each bind hides the age label, sets or clears the image, applies the theme
 * colour and attaches a ThreeItemClickListener for the position. AppPreferences, built in the
 * constructor, supplies the theme flag.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welvavia.app.R;

import java.util.List;

import app.callback.ItemClickListener;
import app.model.Book;
import app.prefs.AppPreferences;
import app.auth.LayoutUtils;

public class ThreeItemAdapter extends RecyclerView.Adapter {

    public Context context;
    public ItemClickListener listener;
    public List<Book> items;
    public AppPreferences prefs;

    public ThreeItemAdapter(List<Book> data, Context context, final ItemClickListener listener) {

        this.items = data;
        this.context = context;
        this.listener = listener;
        this.prefs = new AppPreferences(context);
    }

    @Override
    public int getItemCount() {
        // A null list shows no tiles.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutUtils.inflate(parent, R.layout.home_three_item_view, parent, false);

        return new ThreeItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast relies on onCreateViewHolder returning only ThreeItemViewHolder.
        ThreeItemViewHolder cardHolder = (ThreeItemViewHolder) holder;

        Book item = items.get(i);

        if (cardHolder != null) {

            // The age label is hidden on every bind.
            cardHolder.ageText.setVisibility(View.INVISIBLE);

            cardHolder.titleText.setText(item.genre);
            // Selecting the title allows marquee scrolling when the layout ellipsizes it that way.
            cardHolder.titleText.setSelected(true);
            // An image is requested only when author is non-null and non-empty; otherwise the
            // thumbnail is cleared.
            if (item.author != null && !item.author.equalsIgnoreCase("")) {
                Glide.with(context).load(item.author).into(cardHolder.thumbnail);
            } else {
                // Clearing matters on recycled tiles, which would otherwise keep a previous book's
                // image or have a pending load finish into them.
                Glide.with(context).clear(cardHolder.thumbnail);
            }

            // A fresh handler per bind carries the current position, so recycled tiles report the
            // right row.
            cardHolder.container.setOnClickListener(new ThreeItemClickListener(this, i));

            // A true theme flag gives a white title; false gives a blue title.
            if (prefs.getTheme()) {
                cardHolder.titleText.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                cardHolder.titleText.setTextColor(Color.parseColor("#009FDF"));
            }

        }

    }

    /**
     * Holds the tile's views, looked up once when the tile is inflated.
     */
    public class ThreeItemViewHolder extends RecyclerView.ViewHolder {

        public final ImageView thumbnail;
        public final TextView titleText;
        public final TextView ageText;
        public final ConstraintLayout container;

        public ThreeItemViewHolder(View v) {
            super(v);

            titleText = v.findViewById(R.id.tv_title);
            thumbnail = v.findViewById(R.id.thumbnail);
            ageText = v.findViewById(R.id.img_multiitems);
            container = v.findViewById(R.id.container);

        }
    }
}
