/*
 * Binds the rows of a two-level list of stories. Group binding looks up the story by group index
 * and fills its text. It marks the heart icon from the favourites list stored as JSON in
 * preferences and attaches click listeners for favourite, open and delete. The delete icon shows
 * only when at least one audio part for the current day or night theme exists on disk. Child
 * binding shows the story's level, and the short bind and hook overloads forward to the full ones
 * with an empty payload list or a null payload.
 */
package app.recycler.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Story;
import app.ui.adapter.DeleteClickListener;
import app.ui.adapter.FavoriteClickListener;
import app.ui.adapter.ItemOpenClickListener;
import app.ui.adapter.SagaAdapter;
import app.ui.adapter.StoryItemListTypeToken;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemAdapter;
import com.welvavia.app.R;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base for a two-level adapter. The flat RecyclerView.Adapter methods are final stubs, and group
 * and child rows are bound through the ExpandableItemAdapter methods. onCreateViewHolder always
 * throws, so holders must come from elsewhere.
 */
public abstract class ExpandableRecyclerAdapter<GVH extends RecyclerView.ViewHolder, CVH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ExpandableItemAdapter<GVH, CVH> {

    @Override
    public final int getItemCount() {
        return 0;
    }

    @Override
    public final int getItemViewType(int position) {
        return 0;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getGroupItemViewType(int groupPosition) {
        return 0;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Every group starts collapsed.
     */
    @Override
    public boolean getInitialGroupExpandedState(int groupPosition) {
        return false;
    }

    @Override
    public boolean onHookGroupExpand(int groupPosition, boolean fromUser, Object payload) {
        // Accepts every expand request; SelectionTracker calls this with fromUser true before
        // expanding on a tap, so an override returning false blocks that tap.
        return true;
    }

    @Override
    public boolean onHookGroupCollapse(int groupPosition, boolean fromUser, Object payload) {
        return true;
    }

    @Override
    public boolean onHookGroupExpand(int groupPosition, boolean fromUser) {
        // Forwards with a null payload, so subclasses need only override the three-argument form.
        return onHookGroupExpand(groupPosition, fromUser, null);
    }

    @Override
    public boolean onHookGroupCollapse(int groupPosition, boolean fromUser) {
        return onHookGroupCollapse(groupPosition, fromUser, null);
    }

    @Override
    public void onBindGroupViewHolder(GVH holder, int groupPosition, int viewType) {
        // Forwards with an empty payload list, so all group binding happens in the payload
        // overload.
        onBindGroupViewHolder(holder, groupPosition, viewType, Collections.emptyList());
    }

    @Override
    public void onBindChildViewHolder(CVH holder, int groupPosition, int childPosition, int viewType) {
        onBindChildViewHolder(holder, groupPosition, childPosition, viewType, Collections.emptyList());
    }

    @Override
    public void onBindGroupViewHolder(GVH holder, int groupPosition, int viewType, List<Object> payload) {
        // Binding assumes this is a SagaAdapter and the holder is its SagaViewHolder. Any other
        // subclass or holder fails the cast.
        SagaAdapter adapter = (SagaAdapter) this;
        SagaAdapter.SagaViewHolder groupHolder = (SagaAdapter.SagaViewHolder) holder;
        // groupPosition indexes adapter.items directly, so it must be within the list's size.
        Story story = adapter.items.get(groupPosition);
        // A date of "7" is shown as "7+".
        groupHolder.ageText.setText(story.date + "+");
        groupHolder.titleText.setText(story.category);
        groupHolder.titleText.setSelected(true);
        groupHolder.subtitleText.setText(story.subtitle);
        // The playing flag is reloaded from preferences on every group bind.
        adapter.audioPlaying = adapter.prefs.getAudioPlaying();
        // Both icons start hidden; the delete icon is decided again after the file count, and the
        // music icon ends this bind hidden.
        groupHolder.musicIcon.setVisibility(View.INVISIBLE);
        groupHolder.deleteIcon.setVisibility(View.INVISIBLE);
        Boolean isFavorite = Boolean.FALSE;
        Gson gson = new Gson();
        String favoritesJson = adapter.prefs.getStoryFavoris();
        Type type = new StoryItemListTypeToken(adapter).getType();
        // The favourites JSON is parsed on every bind; a null result or an empty list leaves the
        // outline heart.
        ArrayList favorites = gson.fromJson(favoritesJson, type);
        if (favorites != null && favorites.size() > 0) {
            for (int i = 0; i < favorites.size(); i++) {
                // Slugs match ignoring case, and the scan stops at the first match.
                if (story.slug.equalsIgnoreCase(((Story) favorites.get(i)).slug)) {
                    isFavorite = Boolean.TRUE;
                    break;
                }
            }
            if (isFavorite) {
                groupHolder.likeIcon.setImageDrawable(adapter.context.getDrawable(R.drawable.heart_filled));
            } else {
                groupHolder.likeIcon.setImageDrawable(adapter.context.getDrawable(R.drawable.unlike_heart_icon));
            }
        } else {
            groupHolder.likeIcon.setImageDrawable(adapter.context.getDrawable(R.drawable.unlike_heart_icon));
        }
        // Each bind attaches new listeners carrying this group position, so a recycled holder acts
        // on its current story.
        groupHolder.likeIcon.setOnClickListener(new FavoriteClickListener(adapter, groupPosition));
        if (story.free) {
            groupHolder.readIcon.setVisibility(View.VISIBLE);
        } else {
            groupHolder.readIcon.setVisibility(View.GONE);
        }
        Glide.with(adapter.context).asGif().load(R.drawable.playing).transition(DrawableTransitionOptions.withCrossFade()).into(groupHolder.musicIcon);
        groupHolder.itemLayout.setClickable(true);
        groupHolder.playIcon.setOnClickListener(new ItemOpenClickListener(adapter, groupPosition, story, groupHolder));
        groupHolder.deleteIcon.setOnClickListener(new DeleteClickListener(adapter, story, groupHolder));
        // Any theme value other than "day", in any case, selects the Night files.
        String themeSuffix = adapter.prefs.getDayNight().equalsIgnoreCase("day") ? "Day" : "Night";
        // Count the audio parts already saved for the current theme
        int downloadedCount = 0;
        // Files are named category + part index + suffix + ".mp3", so part 2 of "Moon" at night is
        // "Moon2Night.mp3". The loop checks as many indices as the story's track JSON lists.
        for (int i = 0; i < adapter.partCount(story, themeSuffix); i++) {
            // Only existing files count; with three parts where files 0 and 2 exist, the count is
            // 2.
            if (new File(adapter.context.getFilesDir(), story.category + i + themeSuffix + ".mp3").exists()) {
                downloadedCount++;
            }
        }
        // One downloaded part is enough to offer deletion.
        if (downloadedCount > 0) {
            groupHolder.deleteIcon.setVisibility(View.VISIBLE);
        } else {
            groupHolder.deleteIcon.setVisibility(View.GONE);
        }
        groupHolder.musicIcon.setVisibility(View.GONE);
    }

    @Override
    public void onBindChildViewHolder(CVH holder, int groupPosition, int childPosition, int viewType, List<Object> payload) {
        SagaAdapter adapter = (SagaAdapter) this;
        // Child rows need a ResumeViewHolder, or this cast fails.
        SagaAdapter.ResumeViewHolder childHolder = (SagaAdapter.ResumeViewHolder) holder;
        Story story = adapter.items.get(groupPosition);
        childHolder.summaryText.setText(story.level);
    }

    @Override
    public final long getItemId(int position) {
        // Flat item ids are never stable here.
        return RecyclerView.NO_ID;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        throw new IllegalStateException("This method should not be called");
    }

}
