package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.ItemClickListener;
import app.model.Story;
import app.prefs.AppPreferences;
import app.auth.LayoutUtils;

import com.bumptech.glide.Glide;
import com.welvavia.app.R;

import java.util.List;

/**
 * RecyclerView Adapter for Story Items
 */
public class StoryAdapter extends RecyclerView.Adapter {

    public final List<Story> items;
    public final Context context;
    public final ItemClickListener callback;
    public AppPreferences preferences;


    // Provide a suitable constructor (depends on the kind of dataset)
    public StoryAdapter(final List<Story> items, final Context context, final ItemClickListener callback) {
        this.items = items;
        this.context = context;
        this.callback = callback;
        // Preferences are read on every bind to choose the theme colours.
        preferences = new AppPreferences(context);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        final StoryViewHolder storyHolder = (StoryViewHolder) holder;

        // Get element from your dataset at this position  and replace the contents of the view with that element
        final Story story = items.get(position);
        if (storyHolder != null) {
            // The date field is shown with a trailing "+".
            storyHolder.ageText.setText(story.date + "+");
            storyHolder.title.setText(story.sortKey);
            // Text views must be selected for marquee ellipsizing to scroll long text.
            storyHolder.title.setSelected(true);
            // Builds "<image> • <readerName> épisodes" from two story fields.
            storyHolder.subTitle.setText(story.image + " • " + story.readerName + " épisodes");
            storyHolder.subTitle.setSelected(true);

            String url = story.textUrl;
            if (url == null) url = "";
            // Strips the path and the .png or .jpeg suffix. For example, ".../moon.jpeg" looks up
            // the drawable "moon".
            String filename = url.substring(url.lastIndexOf('/') + 1).replace(".png", "").replace(".jpeg", "");
            int resID = context.getApplicationContext().getResources().getIdentifier(filename, "drawable", context.getPackageName());
            // A bundled drawable wins. Otherwise the subtitle URL is loaded when textUrl is empty,
            // and textUrl is loaded when it is not.
            if (resID != 0) {
                storyHolder.thumbnail.setImageResource(resID);
            } else {
                String image = story.textUrl;
                if (image == null || image.equalsIgnoreCase("")) {
                    Glide.with(context).load(story.subtitle).into(storyHolder.thumbnail);
                } else {
                    Glide.with(context).load(story.textUrl).into(storyHolder.thumbnail);
                }
            }

            // associate a listener and click on an item
            storyHolder.container.setOnClickListener(new StoryClickListener(this, position));

            // Both branches set both colours so a recycled row never keeps the other theme's
            // colours. True selects white text.
            if(preferences.getTheme()){
                storyHolder.title.setTextColor(Color.parseColor("#FFFFFF"));
                storyHolder.subTitle.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                storyHolder.title.setTextColor(Color.parseColor("#009FDF"));
                storyHolder.subTitle.setTextColor(Color.parseColor("#525252"));
            }
        }
    }


    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutUtils.inflate(parent, R.layout.home_three_item_view, parent, false);

        return new StoryViewHolder(view);
    }


    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolders)
     */
    public class StoryViewHolder extends RecyclerView.ViewHolder {

        public final TextView title, subTitle, ageText;
        public final ImageView thumbnail;
        public final ConstraintLayout container;

        public StoryViewHolder(View v) {
            super(v);

            title = v.findViewById(R.id.tv_title);
            subTitle = v.findViewById(R.id.tv_sub_title);
            thumbnail = v.findViewById(R.id.thumbnail);
            ageText = v.findViewById(R.id.img_multiitems);
            container = v.findViewById(R.id.container);
        }
    }

}
