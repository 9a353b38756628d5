package app.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.google.gson.Gson;
import com.welvavia.app.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ItemClickListener;
import app.model.Story;
import app.prefs.AppPreferences;
import app.auth.LayoutUtils;

/**
 * Binds series Story items to the same home card layout. Preferences for favourites, theme and
 * subscription are read on every bind.
 */
public class SeriesAdapter extends RecyclerView.Adapter {

    public Context context;
    public ItemClickListener listener;
    public List<Story> items;
    public AppPreferences prefs;

    public SeriesAdapter(List<Story> data, Context context, final ItemClickListener listener) {

        this.items = data;
        this.context = context;
        this.listener = listener;
        this.prefs = new AppPreferences(context);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutUtils.inflate(parent, R.layout.home_one_item_view, parent, false);

        // Clicks are attached on bind instead, because a recycled holder changes position and
        // item.
        return new SeriesViewHolder(v, null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        SeriesViewHolder heroHolder = (SeriesViewHolder) holder;

        Story item = items.get(i);

        if (heroHolder != null) {
            heroHolder.titleText.setText(item.category);
            heroHolder.titleText.setSelected(true);
            // Age label: a date of "12" shows as "12+".
            heroHolder.ageText.setText(item.date + "+");
            heroHolder.authorText.setText(item.sortKey);

            //load cover image
            Resources resources = context.getApplicationContext().getResources();
            // Takes the last path segment and strips .png or .jpeg, so "img/forest.jpeg" becomes
            // "forest". Any other extension stays in the name.
            String coverUrl = item.textUrl == null ? "" : item.textUrl.substring(item.textUrl.lastIndexOf('/') + 1).replace(".png", "").replace(".jpeg", "");
            // getIdentifier gives 0 when no bundled drawable matches.
            final int resourceId = resources.getIdentifier(coverUrl, "drawable", context.getPackageName());
            if (resourceId != 0) {
                heroHolder.thumbnail.setImageResource(resourceId);
            } else {
                // If no bundled drawable matches, textUrl is used for the thumbnail, or subtitle
                // when textUrl is empty.
                if (item.textUrl != null && !item.textUrl.equalsIgnoreCase("")) {
                    Glide.with(context).load(item.textUrl).into(heroHolder.thumbnail);
                } else {
                    Glide.with(context).load(item.subtitle).into(heroHolder.thumbnail);
                }
            }

            // A fresh listener on each bind carries this row's position and item.
            heroHolder.cardView.setOnClickListener(new SeriesItemClickListener(this, i, item));

            // Each branch sets both text and visibility, since recycled holders keep the previous
            // item's state. The "OFFERT" label shows only for highlighted items without a
            // subscription.
            if (item.highlighted) {
                heroHolder.trialLabel.setText("OFFERT");
                if (prefs.getSubscription()) {
                    heroHolder.trialLabel.setVisibility(View.INVISIBLE);
                } else {
                    heroHolder.trialLabel.setVisibility(View.VISIBLE);
                }
            } else {
                heroHolder.trialLabel.setText("");
                heroHolder.trialLabel.setVisibility(View.INVISIBLE);
            }

            if (item.free) {
                heroHolder.textIcon.setVisibility(View.VISIBLE);
            } else {
                heroHolder.textIcon.setVisibility(View.INVISIBLE);
            }

            // check is in favoris
            Boolean isLiked = false;
            Gson gson = new Gson();
            // The favourites preference holds a JSON list of Story. A match on slug, ignoring
            // case, marks the row as liked.
            String json = prefs.getStoryFavoris();
            Type type = new SeriesListTypeToken(this).getType();
            ArrayList<Story> stories = new ArrayList<Story>();
            stories = gson.fromJson(json, type);
            // A null or empty favourites list leaves the outline heart.
            if (stories != null && stories.size() > 0) {
                for (int j = 0; j < stories.size(); j++) {
                    if (item.slug.equalsIgnoreCase(stories.get(j).slug)) {
                        isLiked = true;
                        break;

                    }
                }

                if (isLiked) {
                    heroHolder.likeIcon.setImageDrawable(context.getDrawable(R.drawable.heart_filled));
                } else {
                    heroHolder.likeIcon.setImageDrawable(context.getDrawable(R.drawable.unlike_heart_icon));
                }
            } else {
                heroHolder.likeIcon.setImageDrawable(context.getDrawable(R.drawable.unlike_heart_icon));
            }

            // If getTheme() is true, title and author are white; otherwise they are a fixed blue
            // and grey.
            if (prefs.getTheme()) {
                heroHolder.titleText.setTextColor(Color.parseColor("#FFFFFF"));
                heroHolder.authorText.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                heroHolder.titleText.setTextColor(Color.parseColor("#009FDF"));
                heroHolder.authorText.setTextColor(Color.parseColor("#525252"));
            }

            int count = item.count;
            // The progress ring is shown only for a positive count.
            if (count > 0) {
                try {
                    // cover must be a JSON object with "tracks" and "durations" arrays of equal
                    // order, with durations as strings. Missing keys or bad JSON are caught and
                    // logged.
                    JSONObject jTracks = new JSONObject(item.cover);
                    JSONArray jTrack = jTracks.getJSONArray("tracks");
                    JSONArray jDurations = jTracks.getJSONArray("durations");
                    String duration = "";
                    int durationInt = 0;
                    // progress is measured against the duration of the second track
                    for (int j = 0; j < jTrack.length(); j++) {
                        if (j == 1) {
                            duration = jDurations.getString(j);
                            if (duration.equalsIgnoreCase("")) {
                                durationInt = 0;
                            } else {
                                durationInt = Integer.parseInt(duration);
                            }
                        }
                    }
                    // Example: count 60 with a second duration of "240" gives 0.25, so progress
                    // 25.
                    float value = (float) count / (float) durationInt;
                    heroHolder.progressView.setProgress((int) (value * 100));
                    heroHolder.progressView.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                heroHolder.progressView.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Holds the card's views, found once per created view.
     */
    public class SeriesViewHolder extends RecyclerView.ViewHolder {

        public final ImageView thumbnail;
        public final TextView ageText;
        public final TextView authorText;
        public final TextView titleText;
        public final TextView trialLabel;
        public final CardView cardView;
        public final ImageView textIcon;
        public final CircleProgressBar progressView;
        public final ImageView likeIcon;

        public SeriesViewHolder(View v, SeriesItemClickListener listener) {
            super(v);

            titleText = v.findViewById(R.id.tv_sub_title);
            authorText = v.findViewById(R.id.author);
            trialLabel = v.findViewById(R.id.trialLabel);
            ageText = v.findViewById(R.id.age);
            thumbnail = v.findViewById(R.id.thumbnail);
            cardView = v.findViewById(R.id.card_view);
            textIcon = v.findViewById(R.id.icon_text);
            likeIcon = v.findViewById(R.id.icon_like);

            progressView = v.findViewById(R.id.icon_progressview);
        }
    }
}
