/*
 * Binds hero rows for a RecyclerView: a name, a story count, a thumbnail and a coloured
 * background, with taps reported through the callback. Story counts are read again from
 * preferences on every bind, as a JSON integer list matched to the heroes by position. Thumbnails
 * come from a bundled drawable when one matches the image file name, and otherwise are loaded from
 * the URL with Glide.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.ItemClickListener;
import app.model.Hero;
import app.prefs.AppPreferences;
import app.auth.LayoutUtils;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.welvavia.app.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView Adapter for Hero Items
 */
public class HeroAdapter extends RecyclerView.Adapter {

    public List<Hero> heroes;
    public Context context;
    public ItemClickListener callback;
    public final AppPreferences preferences;
    /**
     * Refilled on every bind, so it holds whatever was last decoded.
     */
    public ArrayList<Integer> storyCounts;
    // Provide a suitable constructor (depends on the kind of dataset)
    public HeroAdapter(final List<Hero> heroes, final Context context, final ItemClickListener callback) {

        this.heroes = heroes;
        this.context = context;
        this.callback = callback;
        // Preferences are built once from the constructor's context and shared by all binds.
        preferences = new AppPreferences(context);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return heroes != null ? heroes.size() : 0;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        final HeroViewHolder heroHolder = (HeroViewHolder) holder;

        // Get element from your dataset at this position  and replace the contents of the view with that element
        final Hero hero = heroes.get(position);

        Gson gson =  new Gson();
        // The default "" decodes to null, which shows "0 histoires".
        String countsJson = preferences.prefs.getString("counter_story_hero", "");
        java.lang.reflect.Type type = new IntegerListTypeToken(this).getType();
        storyCounts = new ArrayList<Integer>();
        storyCounts = gson.fromJson(countsJson, type);

        if (heroHolder != null) {
            // Counts are indexed by adapter position, so the list must be at least as long as
            // heroes; for example, counts [3, 5] at position 1 show "5 histoires".
            if(storyCounts != null && storyCounts.size() > 0)
                heroHolder.storyCount.setText(String.valueOf(storyCounts.get(position)) + " histoires");
            else
                heroHolder.storyCount.setText("0" + " histoires");

            heroHolder.subTitle.setText(hero.slug);
            String url = hero.trailer;
            // For example, a trailer of "img/lion.png" gives "lion", and a drawable named lion is
            // used if the app bundles one; trailer must not be null.
            String filename = url.substring(url.lastIndexOf('/') + 1).replace(".png", "").replace(".jpeg", "");
            int resID = context.getApplicationContext().getResources().getIdentifier(filename, "drawable", context.getPackageName());
            // getIdentifier returns 0 when no drawable has that name, which triggers the Glide
            // download.
            if (resID != 0) {
                heroHolder.thumbnail.setImageResource(resID);
            } else {
                Glide.with(context).load(hero.trailer).into(heroHolder.thumbnail);
            }
            Drawable drawableBack = heroHolder.backView.getBackground();

            // heroImage holds a colour string for Color.parseColor, such as "#FF8800"; an empty
            // value leaves the background unchanged.
            String color = hero.heroImage;
            if (!color.isEmpty()) {
                // The setter depends on the background drawable's type; any other type is left
                // uncoloured.
                if (drawableBack instanceof ShapeDrawable) {
                    ((ShapeDrawable) drawableBack).getPaint().setColor(Color.parseColor(color));
                } else if (drawableBack instanceof GradientDrawable) {
                    ((GradientDrawable) drawableBack).setColor(Color.parseColor(color));
                } else if (drawableBack instanceof ColorDrawable) {
                    ((ColorDrawable) drawableBack).setColor(Color.parseColor(color));
                }
            }

            // associate a listener and click on an item
            heroHolder.container.setOnClickListener(new HeroClickListener(this, position));
        }
    }


    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        // Rows are inflated without attaching, so the RecyclerView adds them itself.
        View view = LayoutUtils.inflate(parent, R.layout.home_two_item_view, parent, false);

        return new HeroViewHolder(view);
    }


    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolders)
     */
    public class HeroViewHolder extends RecyclerView.ViewHolder {

        public TextView subTitle, storyCount;
        public ImageView thumbnail, backView;
        public final ConstraintLayout container;

        public HeroViewHolder(View v) {
            super(v);

            subTitle  = v.findViewById(R.id.tv_sub_title);
            storyCount  = v.findViewById(R.id.tv_nb_story);
            thumbnail = v.findViewById(R.id.thumbnail);
            backView = v.findViewById(R.id.backViewColor);
            container = v.findViewById(R.id.container_hero);
        }
    }

}
