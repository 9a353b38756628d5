/*
 * Drives an expandable RecyclerView in which each Story is a group row with exactly one child row
 * that holds a summary. Group and child rows are inflated from separate layouts into
 * SagaViewHolder and ResumeViewHolder, both built on a shared abstract holder from the
 * expandable-item library. Stable IDs come from parsing each story's slug as a long, so every slug
 * must be a numeric string. partCount counts the tracks in a story's JSON, choosing the cover or
 * link field by mode.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.welvavia.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ItemClickListener;
import app.model.Story;
import app.prefs.AppPreferences;
import app.auth.LayoutUtils;
import app.recycler.adapter.ExpandableRecyclerAdapter;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

public class SagaAdapter extends ExpandableRecyclerAdapter {

    /**
     * The order of this list defines the group positions used by every ID and count method.
     */
    public final List<Story> items;
    public final Context context;
    public ArrayList<String> trackNames = new ArrayList<>();
    public boolean audioPlaying = false;
    public File filesDir;
    public androidx.appcompat.app.AlertDialog.Builder dialogBuilder;
    public Story selectedItem;
    public AppPreferences prefs;

    public SagaAdapter(List<Story> data, Context context, final ItemClickListener listener) {
        prefs = new AppPreferences(context);
        this.items = data;
        this.context = context;
        // Stable IDs oblige getGroupId and getChildId to return the same value for the same story
        // across data changes; both derive it from the slug.
        setHasStableIds(true);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The single child reuses its group's slug ID: slug "42" gives 42, and a non-numeric slug
        // throws NumberFormatException.
        return Long.parseLong(items.get(groupPosition).slug);
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(RecyclerView.ViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        // A group expands or collapses only while its row view is enabled and clickable; the touch
        // coordinates and direction are not consulted.
        return ((SagaViewHolder) holder).itemView.isEnabled() && ((SagaViewHolder) holder).itemView.isClickable();
    }

    @Override
    public RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        final View root = LayoutUtils.inflate(parent, R.layout.saga_item_resume_view, parent, false);
        // Child rows use the summary layout, separate from the group layout below.
        return new ResumeViewHolder(root);
    }

    @Override
    public RecyclerView.ViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        final View root = LayoutUtils.inflate(parent, R.layout.saga_item_view, parent, false);
        return new SagaViewHolder(root);
    }

    @Override
    public int getGroupCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Parses the same slug as getChildId, so a group and its child report equal IDs.
        return Long.parseLong(items.get(groupPosition).slug);
    }

    @Override
    public int getChildCount(int groupPosition) {
        // Every group has exactly one child, the summary row.
        return 1;
    }

    /**
     * How many audio parts the story's track JSON lists for the mode: cover for "Day", link
     * otherwise. Track JSON that does not parse counts as none.
     */
    public int partCount(Story story, String themeSuffix) {
        try {
            // With "Day", the track array comes from cover, otherwise from link; for example,
            // {"tracks":["a","b","c"]} yields 3.
            return new JSONObject(themeSuffix.equals("Day") ? story.cover : story.link).getJSONArray("tracks").length();
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Gives both row holders the expand-state handling of the library's expandable item holder.
     */
    public abstract static class BaseSagaViewHolder extends AbstractExpandableItemViewHolder {

        public BaseSagaViewHolder(View v) {
            super(v);
        }
    }


    /**
     * Child row holding only the story summary text.
     */
    public static class ResumeViewHolder extends BaseSagaViewHolder {

        public final TextView summaryText;

        public ResumeViewHolder(View v) {
            super(v);

            summaryText = v.findViewById(R.id.resume_serie);
        }

    }


    /**
     * Group row with the title, the age and the action icons for play, music, like, read and
     * delete.
     */
    public static class SagaViewHolder extends BaseSagaViewHolder {
        public final TextView titleText;
        public final TextView subtitleText;
        public final ImageView readIcon;
        public final ImageView likeIcon;
        public final TextView ageText;
        public final ImageView playIcon;
        public final ImageView musicIcon;
        public final ImageView deleteIcon;
        public final ConstraintLayout itemLayout;

        public SagaViewHolder(View v) {
            super(v);

            titleText = v.findViewById(R.id.textView62);
            subtitleText = v.findViewById(R.id.textView61);
            likeIcon = v.findViewById(R.id.icon_like);
            readIcon = v.findViewById(R.id.icon_lire);
            ageText = v.findViewById(R.id.textView58);
            playIcon = v.findViewById(R.id.img_play_item);
            musicIcon = v.findViewById(R.id.img_music_up_down);
            deleteIcon = v.findViewById(R.id.img_delete);
            itemLayout = v.findViewById(R.id.constraintItem);
        }


    }
}
