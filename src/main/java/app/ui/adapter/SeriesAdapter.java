/*
 * Binds Story records into home_one_item_view cards for a RecyclerView, deciding the cover,
 * badges, like heart, theme colours and progress ring on each bind. SeriesViewHolder caches a
 * card's child views, and onBindViewHolder fills them and gives each card a
 * SeriesItemClickListener that reports its position and slug to the shared ItemClickListener.
 * AppPreferences, built in the constructor, is read on every bind for the subscription status, the
 * theme flag and the favourites JSON, which is deserialized through SeriesListTypeToken.
 */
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

public class SeriesAdapter extends RecyclerView.Adapter {

    public Context context;
    /**
     * Invoked by SeriesItemClickListener when a card is tapped.
     */
    public ItemClickListener listener;
    public List<Story> items;
    /**
     * Read on every bind, so preference changes appear as rows are rebound.
     */
    public AppPreferences prefs;

    public SeriesAdapter(List<Story> data, Context context, final ItemClickListener listener) {

        this.items = data;
        this.context = context;
        this.listener = listener;
        this.prefs = new AppPreferences(context);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutUtils.inflate(parent, R.layout.home_one_item_view, parent, false);

        return new SeriesViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Safe to cast because onCreateViewHolder creates only SeriesViewHolder.
        SeriesViewHolder cardHolder = (SeriesViewHolder) holder;

        Story item = items.get(i);

        if (cardHolder != null) {
            cardHolder.titleText.setText(item.category);
            // Selection is what lets a marquee-ellipsized title scroll.
            cardHolder.titleText.setSelected(true);
            // The age label is the date with a trailing plus, so 12 becomes "12+".
            cardHolder.ageText.setText(item.date + "+");
            cardHolder.authorText.setText(item.sortKey);

            //load cover image
            Resources resources = context.getApplicationContext().getResources();
            // A null textUrl gives an empty name, so the lookup finds no drawable. Otherwise the
            // last path segment loses ".png" or ".jpeg": "x/covers/moon.jpeg" becomes "moon".
            String coverName = item.textUrl == null ? "" : item.textUrl.substring(item.textUrl.lastIndexOf('/') + 1).replace(".png", "").replace(".jpeg", "");
            // Returns 0 when no drawable of that name exists in this package.
            final int resourceId = resources.getIdentifier(coverName, "drawable", context.getPackageName());
            if (resourceId != 0) {
                cardHolder.thumbnail.setImageResource(resourceId);
            } else {
                // Falls back to a remote load of textUrl, or of subtitle when textUrl is null or
                // empty.
                if (item.textUrl != null && !item.textUrl.equalsIgnoreCase("")) {
                    Glide.with(context).load(item.textUrl).into(cardHolder.thumbnail);
                } else {
                    Glide.with(context).load(item.subtitle).into(cardHolder.thumbnail);
                }
            }

            // Captures this bind's position and story, so a recycled card reports its new row.
            cardHolder.cardView.setOnClickListener(new SeriesItemClickListener(this, i, item));

            if (item.highlighted) {
                // Highlighted stories get the "OFFERT" badge, shown only to users without a
                // subscription; INVISIBLE keeps its space.
                cardHolder.trialLabel.setText("OFFERT");
                if (prefs.getSubscription()) {
                    cardHolder.trialLabel.setVisibility(View.INVISIBLE);
                } else {
                    cardHolder.trialLabel.setVisibility(View.VISIBLE);
                }
            } else {
                cardHolder.trialLabel.setText("");
                cardHolder.trialLabel.setVisibility(View.INVISIBLE);
            }

            // The text icon appears only for stories flagged free.
            if (item.free) {
                cardHolder.textIcon.setVisibility(View.VISIBLE);
            } else {
                cardHolder.textIcon.setVisibility(View.INVISIBLE);
            }

            // check is in favoris
            Boolean isLiked = false;
            Gson gson = new Gson();
            String json = prefs.getStoryFavoris();
            // The token supplies the generic List<Story> type that Gson needs, which a plain class
            // literal cannot carry.
            Type type = new SeriesListTypeToken(this).getType();
            ArrayList<Story> favorites;
            favorites = gson.fromJson(json, type);
            // A missing or empty favourites list leaves the heart unfilled.
            if (favorites != null && favorites.size() > 0) {
                for (int j = 0; j < favorites.size(); j++) {
                    // A case-insensitive slug match marks the story as liked, and the search ends
                    // there.
                    if (item.slug.equalsIgnoreCase(favorites.get(j).slug)) {
                        isLiked = true;
                        break;

                    }
                }

                if (isLiked) {
                    cardHolder.likeIcon.setImageDrawable(context.getDrawable(R.drawable.heart_filled));
                } else {
                    cardHolder.likeIcon.setImageDrawable(context.getDrawable(R.drawable.unlike_heart_icon));
                }
            } else {
                cardHolder.likeIcon.setImageDrawable(context.getDrawable(R.drawable.unlike_heart_icon));
            }

            // A true theme flag gives white title and author text; false gives a blue title and
            // grey author.
            if (prefs.getTheme()) {
                cardHolder.titleText.setTextColor(Color.parseColor("#FFFFFF"));
                cardHolder.authorText.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                cardHolder.titleText.setTextColor(Color.parseColor("#009FDF"));
                cardHolder.authorText.setTextColor(Color.parseColor("#525252"));
            }

            int count = item.count;
            // The ring is shown only when the story's count is positive; otherwise it is hidden
            // below.
            if (count > 0) {
                try {
                    JSONObject playlist = new JSONObject(item.cover);
                    JSONArray tracks = playlist.getJSONArray("tracks");
                    JSONArray durations = playlist.getJSONArray("durations");
                    String duration = "";
                    int durationInt = 0;
                    // progress is measured against the duration of the second track
                    for (int j = 0; j < tracks.length(); j++) {
                        // Only the duration at index 1 is used, and only when there are at least
                        // two tracks; with fewer, durationInt stays 0.
                        if (j == 1) {
                            duration = durations.getString(j);
                            if (duration.equalsIgnoreCase("")) {
                                durationInt = 0;
                            } else {
                                durationInt = Integer.parseInt(duration);
                            }
                        }
                    }
                    // For example, count 90 against a duration of "360" gives 0.25, which sets
                    // progress to 25.
                    float value = (float) count / (float) durationInt;
                    cardHolder.progressView.setProgress((int) (value * 100));
                    cardHolder.progressView.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    // A playlist that fails to parse leaves the ring as its previous bind set it.
                    e.printStackTrace();
                }

            } else {
                cardHolder.progressView.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Caches the card's views at inflation, so each bind only updates them.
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

        public SeriesViewHolder(View v) {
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
