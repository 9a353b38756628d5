package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.ItemClickListener;
import app.model.Story;
import app.auth.LayoutUtils;

import com.welvavia.app.R;

import java.util.List;

/**
 * RecyclerView Adapter for Story Items
 */
public class CardItemAdapter extends RecyclerView.Adapter {

    public final List<Story> items;
    public final ItemClickListener callback;

    // Provide a suitable constructor (depends on the kind of dataset)
    public CardItemAdapter(final List<Story> items, Context context, final ItemClickListener callback) {
        this.items = items;
        this.callback = callback;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list shows as an empty list instead of failing.
        return items != null ? items.size() : 0;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final CardItemViewHolder cardHolder = (CardItemViewHolder) holder;

        // Get element from your dataset at this position  and replace the contents of the view with that element
        final Story story = items.get(position);
        // Both views are made visible first because a recycled holder may still have the thumbnail
        // hidden from another row.
        cardHolder.cardView.setVisibility(View.VISIBLE);
        cardHolder.thumbnail.setVisibility(View.VISIBLE);
        // Only the first row keeps the default card colour and a visible thumbnail. Every other
        // row gets a light grey card and an invisible thumbnail that still takes up space.
        if(position != 0){
            cardHolder.cardView.setCardBackgroundColor(Color.parseColor("#F2F2F2"));
            cardHolder.thumbnail.setVisibility(View.INVISIBLE);
        } else {
            cardHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(cardHolder.cardView.getContext(), R.color.home_card_background));
        }

        // associate a listener and click on an item
        cardHolder.container.setOnClickListener(new PositionClickListener(this, position));
    }


    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutUtils.inflate(parent, R.layout.home_four_item_view, parent, false);

        return new CardItemViewHolder(view);
    }


    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolders)
     */
    public class CardItemViewHolder extends RecyclerView.ViewHolder {

        public final CardView cardView;
        public final ImageView thumbnail;
        public final ConstraintLayout container;

        public CardItemViewHolder(View v) {
            super(v);

            cardView = v.findViewById(R.id.cardView);
            thumbnail = v.findViewById(R.id.thumbnail);
            container = v.findViewById(R.id.container);
        }
    }

}
