/*
 * Shows the detail screen for one Story: its title, summary, age, illustration, character, tags,
 * play or download state and like state. After a three-second delay it also lists related stories,
 * split into the age bands 3–5, 6–7 and 8+. The "product" argument sets currentStory, and
 * bindStory fills the views from it. bindStory then schedules showRelatedStories, which calls
 * collectRelatedStories to parse the cached catalogue JSON and keep the stories sharing the first
 * tag. Tapping a related item replaces currentStory and runs bindStory again. The fragment
 * registers itself as MainActivity.eventLogger so that playback and download status strings reach
 * onMessage; the side drawers, age switches, theme toggle and like request are wired in
 * onViewCreated.
 */
package app.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Slide;
import androidx.transition.Transition;

import app.auth.RegistrationFragment;
import app.callback.MessageListener;
import app.callback.ItemClickListener;
import app.model.Hero;
import app.model.Story;
import app.prefs.AppPreferences;
import app.prefs.AppUtils;
import app.prefs.SwipeTouchListener;
import app.ui.adapter.HomeAdapter;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvavia.app.R;
import com.welvavia.app.ui.activities.LoginActivity;
import com.welvavia.app.ui.activities.MainActivity;
import com.welvavia.app.ui.fragments.SubscriptionNewFragment;
import com.welvavia.app.utils.StoryApplication;

import de.hdodenhof.circleimageview.CircleImageView;

import developer.shivam.crescento.CrescentoImageView;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.gujun.android.taggroup.TagGroup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A RegistrationFragment that also implements MessageListener, so the host activity can push
 * status strings such as "play", "pause", "download" and "downloading" into onMessage while this
 * screen is shown.
 */
public class StoryDetailFragment extends RegistrationFragment implements MessageListener {

    /**
     * Bundle key under which onSaveInstanceState stores currentStory.
     */
    private static final String HOME_ITEM = "home_item";
    /**
     * Each age band has a RecyclerView, a story list and an adapter; the fourth RecyclerView only
     * gets a layout manager and is kept visible.
     */
    private RecyclerView recyclerView3To5, recyclerView6To7, recyclerView8Plus, recyclerViewBottom;
    /**
     * bindStory replaces these lists with new empty ones, and showRelatedStories fills them and
     * builds new adapters over them, so click listeners always read the list the field holds when
     * they run.
     */
    private List<Story> stories3To5, stories6To7, stories8Plus;
    private HomeAdapter adapter3To5, adapter6To7, adapter8Plus;
    private ImageView readIcon, likeHeart;
    /**
     * The story on screen, taken from the "product" argument or from a tapped related item; most
     * click handlers and bindStory dereference it.
     */
    private Story currentStory;
    /**
     * Set by the like-heart click from the server-side progression list; it decides whether the
     * click sends a like or an unlike.
     */
    private Boolean isLiked;
    private ImageView backButton, menuButton, playButton;
    private TextView episodeNameText, characterName,
            headerLabel, sectionTitle,
            titleText, smallCharacterName, summaryText;
    private Switch switch8Plus, switch6To7, switch3To5,
                    switch8PlusAlt, switch6To7Alt,
                    switch3To5Alt;
    private CircleImageView playOverlay;
    private CrescentoImageView separatorImage;
    private ImageView smallCharacterImage;
    private TagGroup tagGroup;
    private TextView label3To5, label6To7, label8Plus;
    /**
     * Host activity, cast in onViewCreated; hosting this fragment in any other activity type
     * throws ClassCastException there.
     */
    MainActivity mainActivity;
    /**
     * Both lists are read from preferences as Gson JSON: savedStories from getDownload and
     * favoriteStories from getStoryFavoris; a null result becomes an empty list.
     */
    private ArrayList<Story> savedStories, favoriteStories;
    private FirebaseAnalytics analytics;
    private AlertDialog.Builder dialogBuilder;
    /**
     * App files directory where downloaded audio is looked up by the name category + index + "Day"
     * or "Night" + ".mp3".
     */
    private File filesDir;
    private ConstraintLayout facebookLoginLayout,overlayLayout;
    private LinearLayout loaderView;

    private TextView searchButton, searchButton2,ratingButton, shareButton, shareButton2;
    private ImageView searchIcon;
    private NestedScrollView scrollView;
    private TextView logoutButton,userEmailLabel,userNameLabel,badgeLabel;
    private ImageView closeUserMenuButton, closeGuestMenuButton, deleteButton, themeButton;
    private DrawerLayout mainDrawer, guestDrawer;
    private ConstraintLayout emailLoginLayout, ficheLayout;
    private ImageView characterImage;
    AppPreferences prefs;
    private TextView ageLabel;
    /**
     * Reloaded from prefs.getAudioPlaying in bindStory, flipped by the play click, and read by
     * onMessage for messages it does not handle by name.
     */
    private boolean isPlaying = false;
    /**
     * allStories is handed to the player and subscription fragments with the current story at
     * index 0. relatedStories is reset by bindStory and appended to by collectRelatedStories.
     */
    private List<Story> allStories, relatedStories;
    /**
     * Copied from currentStory.slug in bindStory; the play click stores it with prefs.setPlayId,
     * and onMessage compares that stored id with the slug.
     */
    private String currentStoryId="";
    /**
     * Static, so every instance shares it. It holds an Integer list after a like click and a Story
     * list after bindStory, and each user casts the elements to match.
     */
    private static ArrayList likedIds = null;

    /**
     * Same layout that onCreateView inflates directly.
     */
    @Override
    public int getLayoutResId() {
        return R.layout.subscrition_frg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment take part in the options menu.
        setHasOptionsMenu(true);
        Log.d("LIFE", "onCreate");
    }

    /**
     * Walks a two-level JSON object: outer key → group object → story key → story object, building
     * one Story per story object. A story is appended to relatedStories when it is not a saga and
     * one of its tag keys equals currentTag, ignoring case. The method only appends; bindStory
     * empties the list beforehand. A JSONException at group level stops the whole walk, while a
     * failure inside one story only skips that story.
     */
    private void collectRelatedStories(String currentTag) {

        // Cached catalogue JSON kept in preferences; its shape must match the nested loops below.
        String tagsMap = prefs.getKeyJsonData1();

        try {
            Log.d("TAG_TRY", "in try 1");

            JSONObject rootObject = new JSONObject(tagsMap);
            Iterator<String> keys = rootObject.keys();


            while (keys.hasNext()) {
                String key = keys.next();
                // A group value that is not a JSON object throws JSONException, and the outer
                // catch then ends both loops.
                JSONObject internalGroup = rootObject.getJSONObject(key);
                Iterator<String> internalKeys = internalGroup.keys();


                while (internalKeys.hasNext()) {


                    String storyKey = internalKeys.next();

                    JSONObject storyObject = internalGroup.getJSONObject(storyKey);
                    if (storyKey.equalsIgnoreCase("2442")) {

                    }
                    try {

                        Log.d("TAG_TRY", "in try 2");

                        Story story = new Story();

                        // JSON keys land in Story fields with other names: "title"→category (shown
                        // as the episode name), "child_summary"→level (the summary),
                        // "character_name"→sortKey, "character_transparent_avatar"→color
                        // (character image URL), "character_color"→price,
                        // "character_header_image"→previewUrl and "illustration"→textUrl. A
                        // missing key throws and skips the story.
                        story.category = storyObject.getString("title");
                        story.cover = storyObject.getString("playlist_short");
                        story.link = storyObject.getString("playlist_long");
                        story.level = storyObject.getString("child_summary");
                        // "id" is read as a string first; if that throws it is read as an int and
                        // turned into text, so slug is always a string.
                        try {
                            Log.d("TAG_TRY", "in try 3");
                            story.slug = storyObject.getString("id");
                        } catch (Exception ex) {
                            Log.d("TAG_TRY", "in catch 1");
                            story.slug = String.valueOf(storyObject.getInt("id"));
                        }
                        // Both fields are retried together, with "character_episode_nr" read as an
                        // int on the second attempt.
                        try {
                            Log.d("TAG_TRY", "in try 4");
                            story.readerName = storyObject.getString("character_episode_nr");
                            story.image = storyObject.getString("character_season");
                        } catch (Exception ex) {
                            Log.d("TAG_TRY", "in catch 2");
                            story.readerName = String.valueOf(storyObject.getInt("character_episode_nr"));
                            story.image = storyObject.getString("character_season");
                        }
                        story.sortKey = storyObject.getString("character_name");
                        story.color = storyObject.getString("character_transparent_avatar");
                        story.price = storyObject.getString("character_color");
                        story.previewUrl = storyObject.getString("character_header_image");
                        story.audioUrl = storyObject.getString("character_mobile_image");
                        // "is_new" and "is_highlight" are stored as strings in videoUrl and
                        // posterUrl.
                        story.videoUrl = storyObject.getString("is_new");
                        story.posterUrl = storyObject.getString("is_highlight");
                        story.textUrl = storyObject.getString("illustration");
                        // Only the lower bound of the range is kept. For example "6-7" splits into
                        // ["6", "7"] and story.date becomes "6". A value without a dash is kept
                        // whole.
                        String[] age = storyObject.getString("age_group").split("-");
                        story.date = age[0];
                        // Optional flags: "api_is_trial" becomes highlighted, which the play click
                        // uses to let non-subscribers play, and "has_text" becomes free, which
                        // shows the read icon in bindStory.
                        if (storyObject.has("api_is_trial"))
                            story.highlighted = storyObject.getBoolean("api_is_trial");
                        if (storyObject.has("is_topmobile"))
                            storyObject.getBoolean("is_topmobile");
                        if (storyObject.has("has_text"))
                            story.free = storyObject.getBoolean("has_text");

                        // "character_is_saga" may come as a string, an int or a boolean
                        try {
                            Log.d("TAG_TRY", "in try 5");


                            // The string form treats "0", "false" and "" as not a saga; only those
                            // stories are matched against the tag. If getString throws, the catch
                            // below tries the int form and then the boolean form.
                            if (storyObject.getString("character_is_saga").equalsIgnoreCase("0")
                                    || storyObject.getString("character_is_saga").equalsIgnoreCase("false")
                                    || storyObject.getString("character_is_saga").equalsIgnoreCase("")) {

                                if (storyObject.has("tags")) {
                                    try {
                                        Log.d("TAG_TRY", "in try 6");
                                        // The tag object's keys become story.tags, used for
                                        // matching. Its values become story.related, which
                                        // bindStory shows in the TagGroup. Each value is cast to
                                        // String, so a non-string value throws and skips this
                                        // story's tags.
                                        JSONObject jsonObject = storyObject.getJSONObject("tags");
                                        Iterator<String> tagKeys = jsonObject.keys();

                                        ArrayList<String> tagKeyArray = new ArrayList<>();
                                        ArrayList<String> tagValueArray = new ArrayList<>();
                                        while (tagKeys.hasNext()) {
                                            String nextKey = tagKeys.next();
                                            tagKeyArray.add(nextKey);
                                        }


                                        Iterator<String> valueKeys = jsonObject.keys();
                                        while (valueKeys.hasNext()) {
                                            String tagKey = valueKeys.next();
                                            String value = (String) jsonObject.get(tagKey);
                                            tagValueArray.add(value);
                                        }

                                        story.related = tagValueArray;
                                        story.tags = tagKeyArray;
                                        // For example, with tags {"12":"Dragons","40":"Forest"}
                                        // and currentTag "40", the key "40" matches and the story
                                        // is added once, because a JSON object holds each key
                                        // once. It is left out when its slug equals the current
                                        // story's slug.
                                        for (int j = 0; j < tagKeyArray.size(); j++) {
                                            if (currentTag.equalsIgnoreCase(tagKeyArray.get(j))) {

                                                if(!currentStory.slug.equalsIgnoreCase(story.slug))
                                                    relatedStories.add(story);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                            }
                        } catch (Exception ex) {
                            try {
                                Log.d("TAG_TRY", "in catch 3");
                                ex.printStackTrace();
                                try {
                                    Log.d("TAG_TRY", "in try 7");
                                    // Reached only when the string reads above threw; an int 0
                                    // counts as not a saga. This path fills story.tags but not
                                    // story.related.
                                    if (storyObject.getInt("character_is_saga") == 0) {

                                        if (storyObject.has("tags")) {
                                            try {
                                                Log.d("TAG_TRY", "in try 8");
                                                JSONObject jsonObject = storyObject.getJSONObject("tags");
                                                Iterator<String> tagKeys = jsonObject.keys();

                                                ArrayList<String> tagKeyArray = new ArrayList<>();
                                                while (tagKeys.hasNext()) {
                                                    String nextKey = tagKeys.next();
                                                    tagKeyArray.add(nextKey);
                                                }
                                                story.tags = tagKeyArray;
                                                for (int j = 0; j < tagKeyArray.size(); j++) {


                                                    if (currentTag.equalsIgnoreCase(tagKeyArray.get(j)))
                                                        relatedStories.add(story);
                                                }
                                            } catch (Exception ex2) {
                                                ex2.printStackTrace();
                                            }
                                        }
                                    }
                                } catch (Exception ex2) {
                                    Log.d("TAG_TRY", "in catch 4");
                                    // Last form tried: a boolean false counts as not a saga. If
                                    // getBoolean also throws, the catch below logs it and the
                                    // story is skipped.
                                    if (!storyObject.getBoolean("character_is_saga")) {
                                        if (storyObject.has("tags")) {
                                            try {
                                                Log.d("TAG_TRY", "in try 9");
                                                JSONObject jsonObject = storyObject.getJSONObject("tags");
                                                Iterator<String> tagKeys = jsonObject.keys();

                                                ArrayList<String> tagKeyArray = new ArrayList<>();
                                                while (tagKeys.hasNext()) {
                                                    String nextKey = tagKeys.next();
                                                    tagKeyArray.add(nextKey);
                                                }
                                                story.tags = tagKeyArray;
                                                for (int j = 0; j < tagKeyArray.size(); j++) {


                                                    if (currentTag.equalsIgnoreCase(tagKeyArray.get(j)))
                                                        relatedStories.add(story);

                                                }

                                            } catch (Exception ex3) {
                                                ex3.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception exx) {
                                exx.printStackTrace();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread from the delayed runnable in bindStory. It fills relatedStories,
     * sorts them into the three bands by the lower age bound in story.date, builds fresh adapters
     * and shows only the bands that have items. Any exception is logged, and the loader is hidden
     * afterwards either way.
     */
    private void showRelatedStories() {
        try {

            List<String> storyTags = currentStory.tags;

            // Only the first tag is searched. size starts at 1 and drops to 0 only for an empty
            // tag list, so ["12","40"] searches "12" alone and [] searches nothing. A null tag
            // list throws and goes to the outer catch.
            int size = 1;
            if (storyTags.size() < 1)
                size = storyTags.size();
            for (int i = 0; i < size; i++) {

                collectRelatedStories(storyTags.get(i));
            }

            for (int i = 0; i < relatedStories.size(); i++) {
                Story relatedStory = relatedStories.get(i);
                try {

                    // Bands from the parsed lower bound: 3 → 3–5; 6 or 7 → 6–7; 8 or 10 → 8+. A
                    // non-numeric date throws NumberFormatException and only that story is
                    // skipped.
                    if (Integer.parseInt(relatedStory.date) < 6) {
                        stories3To5.add(relatedStory);
                    } else if (Integer.parseInt(relatedStory.date) > 5 && Integer.parseInt(relatedStory.date) < 8) {
                        stories6To7.add(relatedStory);
                    } else if (Integer.parseInt(relatedStory.date) >= 8) {
                        stories8Plus.add(relatedStory);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            // Each band's listener posts to a main-thread Handler. It replaces currentStory with
            // the tapped item, rebinds the whole screen and scrolls back to the top. The position
            // indexes the band list the field holds when the runnable runs.
            ItemClickListener listeners3To5 = new ItemClickListener() {
                @Override
                public void onItemClick(final int position, String pos) {

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            currentStory = stories3To5.get(position);
                            bindStory();
                            scrollView.scrollTo(0, 0);
                        }
                    });
                }
            };

            ItemClickListener listeners6To7 = new ItemClickListener() {
                @Override
                public void onItemClick(final int position, String progress) {

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            currentStory = stories6To7.get(position);
                            bindStory();
                            scrollView.scrollTo(0, 0);
                        }
                    });
                }
            };

            ItemClickListener listeners8Plus = new ItemClickListener() {
                @Override
                public void onItemClick(final int position, String progress) {

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            currentStory = stories8Plus.get(position);
                            bindStory();
                            scrollView.scrollTo(0, 0);
                        }
                    });

                }
            };

            // New adapters are needed because bindStory replaced the band lists with new objects.
            adapter3To5 = new HomeAdapter(stories3To5, getContext(), listeners3To5);
            adapter6To7 = new HomeAdapter(stories6To7, getContext(), listeners6To7);
            adapter8Plus = new HomeAdapter(stories8Plus, getContext(), listeners8Plus);

            recyclerView3To5.setAdapter(adapter3To5);
            recyclerView6To7.setAdapter(adapter6To7);
            recyclerView8Plus.setAdapter(adapter8Plus);

            // A band's label and list are shown only when it has at least one story, so an empty
            // band leaves no heading behind.
            if (stories3To5.size() > 0) {
                label3To5.setVisibility(View.VISIBLE);
                recyclerView3To5.setVisibility(View.VISIBLE);
            } else {
                label3To5.setVisibility(View.GONE);
                recyclerView3To5.setVisibility(View.GONE);
            }
            if (stories6To7.size() > 0) {
                label6To7.setVisibility(View.VISIBLE);
                recyclerView6To7.setVisibility(View.VISIBLE);
            } else {
                label6To7.setVisibility(View.GONE);
                recyclerView6To7.setVisibility(View.GONE);
            }
            if (stories8Plus.size() > 0) {
                label8Plus.setVisibility(View.VISIBLE);
                recyclerView8Plus.setVisibility(View.VISIBLE);
            } else {
                label8Plus.setVisibility(View.GONE);
                recyclerView8Plus.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Hides the spinner that bindStory showed, even when the block above failed.
        loaderView.setVisibility(View.GONE);

    }

    /**
     * Looks up every view field used elsewhere; it must run before bindStory or any listener
     * setup. Both drawers are locked closed, so a swipe cannot open them and only the menu button
     * opens them, through openDrawer.
     */
    private void bindViews(View view) {
        ficheLayout = (ConstraintLayout) view.findViewById(R.id.constraintLayoutFiche);
        overlayLayout = (ConstraintLayout) view.findViewById(R.id.overlayModal);
        mainDrawer = (DrawerLayout) view.findViewById(R.id.drawerLayout);
        mainDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        scrollView = (NestedScrollView) view.findViewById(R.id.nestedScrollView);
        summaryText = (TextView) view.findViewById(R.id.tv_summary);
        titleText = (TextView) view.findViewById(R.id.textView60);
        sectionTitle = (TextView) view.findViewById(R.id.textView4);
        deleteButton = (ImageView) view.findViewById(R.id.img_delete);
        closeUserMenuButton = (ImageView) view.findViewById(R.id.closeMenuBtnUser);
        closeGuestMenuButton = (ImageView) view.findViewById(R.id.closeMenuBtnNoUser);
        searchIcon = (ImageView) view.findViewById(R.id.searchImageView);
        shareButton = (TextView) view.findViewById(R.id.share_btn);
        searchButton = (TextView) view.findViewById(R.id.search_btn);
        shareButton2 = (TextView) view.findViewById(R.id.share_btn2);
        ratingButton = (TextView) view.findViewById(R.id.notationBtn);
        searchButton2= (TextView) view.findViewById(R.id.search_btn2);
        logoutButton= (TextView) view.findViewById(R.id.logout);
        guestDrawer= (DrawerLayout) view.findViewById(R.id.drawerLayout2);
        guestDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        userEmailLabel=(TextView)view.findViewById(R.id.user_email);
        userNameLabel=(TextView)view.findViewById(R.id.user_name);
        badgeLabel=(TextView)view.findViewById(R.id.badgeLabel);
        facebookLoginLayout= (ConstraintLayout) view.findViewById(R.id.fbLoginBtn);
        emailLoginLayout= (ConstraintLayout) view.findViewById(R.id.loginEmailBtn);
        // Mapping of layout ids to bands: switch1 → 3–5, switch2 → 6–7, switch3 → 8+. Each "bis"
        // switch writes the same preference as its partner.
        switch8Plus = (Switch)view.findViewById(R.id.switch3);
        switch6To7 = (Switch)view.findViewById(R.id.switch2);
        switch3To5 = (Switch)view.findViewById(R.id.switch1);
        switch8PlusAlt = (Switch)view.findViewById(R.id.switch3bis);
        switch6To7Alt = (Switch)view.findViewById(R.id.switch2bis);
        switch3To5Alt = (Switch)view.findViewById(R.id.switch1bis);
        themeButton=(ImageView)view.findViewById(R.id.themeImageView);
        // Starts with the sun icon; the theme click swaps it to match prefs.getTheme().
        themeButton.setBackgroundResource(R.drawable.ic_wb_sunny_black_24dp);
        episodeNameText = (TextView) view.findViewById(R.id.tv_episodename);
        ageLabel = (TextView) view.findViewById(R.id.img_multiitems);
        recyclerView3To5 = (RecyclerView) view.findViewById(R.id.recyclerView_3_5);
        recyclerView6To7 = (RecyclerView) view.findViewById(R.id.recyclerView_6_7);
        recyclerView8Plus = (RecyclerView) view.findViewById(R.id.recyclerView_8_plus);
        recyclerViewBottom = (RecyclerView) view.findViewById(R.id.recyclerView_space_bottom);
        readIcon = (ImageView) view.findViewById(R.id.lire_icone);
        likeHeart = (ImageView) view.findViewById(R.id.like_heart);
        backButton = (ImageView) view.findViewById(R.id.backImageView);
        menuButton = (ImageView) view.findViewById(R.id.menuImageView);
        separatorImage = (CrescentoImageView) view.findViewById(R.id.img_sep_cortin);
        CrescentoImageView layerImage = (CrescentoImageView) view.findViewById(R.id.img_layer);
        playOverlay = (CircleImageView) view.findViewById(R.id.img_play_white_bg);
        playButton = (ImageView) view.findViewById(R.id.img_play);
        characterName = (TextView) view.findViewById(R.id.txt_character_name);
        headerLabel = (TextView) view.findViewById(R.id.textView66);
        characterImage = (ImageView) view.findViewById(R.id.character_imageView);
        smallCharacterName = (TextView) view.findViewById(R.id.txt_small_charactername);
        smallCharacterImage = (ImageView) view.findViewById(R.id.img_small_character);
        label3To5 = (TextView) view.findViewById(R.id.textView_3_5);
        label6To7 = (TextView) view.findViewById(R.id.textView_6_7);
        label8Plus = (TextView) view.findViewById(R.id.textView_8_plus);
        tagGroup=(TagGroup)view.findViewById(R.id.recyclerView_tag);

        // All four lists scroll horizontally, one row per band.
        recyclerView3To5.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView6To7.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView8Plus.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerViewBottom.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

    }

    /**
     * Only the loader is bound here; everything else is looked up by bindViews in onViewCreated,
     * which must come first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.subscrition_frg, container, false);
        loaderView = (LinearLayout) v.findViewById(R.id.loader_view);
        Log.d("LIFE", "onCreateView");
        return v;
    }

    /**
     * Order matters: the lists are created, then prefs, analytics and filesDir are set, then views
     * are bound and stored lists loaded. Only then is the fragment registered as event logger, the
     * argument story bound and the listeners attached. An exception inside the try is logged and
     * rethrown, so view creation fails instead of leaving a half-wired screen.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.d("LIFE", "onViewCreated");


        stories3To5 = new ArrayList<>();
        stories6To7 = new ArrayList<>();
        stories8Plus = new ArrayList<>();
        allStories = new ArrayList<>();


        try {
            // Flips the shared queueDownload flag on each creation: "0" becomes "2", and any other
            // value becomes "0".
            if (MainActivity.queueDownload.equalsIgnoreCase("0"))
            {
                MainActivity.queueDownload="2";
            }
            else
            {
                MainActivity.queueDownload = "0";
            }

            prefs = new AppPreferences(getContext());
            analytics = FirebaseAnalytics.getInstance(requireActivity().getApplicationContext());
            filesDir = requireActivity().getFilesDir();

            bindViews(view);
            Gson gson = new Gson();
            // Gson returns null when nothing is stored, so that case is replaced by an empty list
            // before use.
            String json = prefs.getStoryFavoris();
            Type type = new TypeToken<List<Story>>() {
            }.getType();
            favoriteStories = new ArrayList<Story>();
            favoriteStories = gson.fromJson(json, type);
            if (favoriteStories == null) {
                favoriteStories = new ArrayList<>();
            }

            Gson downloadGson = new Gson();
            String downloadJson = prefs.getDownload();
            Type downloadType = new TypeToken<List<Story>>() {
            }.getType();
            savedStories = new ArrayList<Story>();
            savedStories = downloadGson.fromJson(downloadJson, downloadType);
            if (savedStories == null) {
                savedStories = new ArrayList<>();
            }
            mainActivity = (MainActivity) this.requireActivity();
            // Routes the host's playback and download messages to onMessage; the swipe-right
            // handler hands this role back to the home fragment.
            MainActivity.eventLogger = this;

            // The screen expects a "product" Parcelable. Without it currentStory stays null,
            // bindStory is not called and relatedStories stays null.
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                currentStory = bundle.getParcelable("product");
                bindStory();
            }

            // Three cases. A trial story without a subscription needs the network and opens the
            // player modal. Any other story without a subscription opens the subscription screen.
            // With a subscription, the play id is recorded and the player opens; if the story is
            // not downloaded, the network is required first. Each screen is added over main_frame
            // on the back stack, so this fragment stays underneath.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (currentStory.highlighted && !prefs.getSubscription()) {

                        if(StoryApplication.isNetworkAvailable(requireActivity())){

                        if(currentStory!=null) {
                            ModalFragment modalFragment = new ModalFragment();
                            // The modal gets allStories twice: in its items list at index 0 and as
                            // the "list" argument next to the "item" story.
                            modalFragment.items.addAll(0, allStories);

                            try {


                                Bundle args = new Bundle();
                                args.putParcelable("item", currentStory);
                                args.putParcelableArrayList("list", (ArrayList) allStories);
                                Transition slide = new Slide();
                                slide.setStartDelay(0L);
                                slide.setDuration(150L);
                                modalFragment.setArguments(args);
                                modalFragment.setExitTransition(slide);

                                // commit throws IllegalStateException once the activity's state is
                                // saved; the catch logs it and the tap does nothing.
                                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                                transaction.add(R.id.main_frame, modalFragment);
                                transaction.addToBackStack(null);
                                transaction.commit();
                            } catch (IllegalStateException ex) {
                                Log.e("IllegalStateException", "ex:" + ex);
                            }
                        }
                        isPlaying = !isPlaying;
                    } else {
                        StoryApplication.showMessage(requireActivity(), getString(R.string.error), getString(R.string.network_error));
                    }
                    }else if (!prefs.getSubscription()) {//show subscribe fragment

                        Fragment subscriptionFragment = new SubscriptionNewFragment();

                        try {


                            Bundle args = new Bundle();
                            args.putParcelable("item", currentStory);
                            args.putParcelableArrayList("list", (ArrayList) allStories);
                            Transition slide = new Slide();
                            slide.setStartDelay(0L);
                            slide.setDuration(150L);
                            subscriptionFragment.setArguments(args);
                            subscriptionFragment.setExitTransition(slide);

                            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                            transaction.add(R.id.main_frame, subscriptionFragment);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        } catch (IllegalStateException ex) {
                            Log.e("IllegalStateException", "ex:" + ex);
                        }
                    } else {// download or play story
                        // The stored id lets onMessage decide whether later status messages refer
                        // to this story.
                        prefs.setPlayId(currentStoryId);
                        // deleteButton visibility stands for "downloaded". bindStory shows it when
                        // the local file exists, and onMessage changes it on download events. A
                        // visible button skips the network check.
                        if ((deleteButton.getVisibility() != View.VISIBLE)) {

                            if(StoryApplication.isNetworkAvailable(requireActivity())){

                            if(currentStory!=null) {
                                Fragment fragment = new ModalFragment();

                                try {


                                    Bundle args = new Bundle();
                                    args.putParcelable("item", currentStory);
                                    args.putParcelableArrayList("list", (ArrayList) allStories);
                                    Transition slide = new Slide();
                                    slide.setStartDelay(0L);
                                    slide.setDuration(150L);
                                    fragment.setArguments(args);
                                    fragment.setExitTransition(slide);

                                    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                                    transaction.add(R.id.main_frame, fragment);
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                } catch (IllegalStateException ex) {
                                    Log.e("IllegalStateException", "ex:" + ex);
                                }
                            }
                            isPlaying = !isPlaying;
                            }else{
                                StoryApplication.showMessage(requireActivity(), getString(R.string.error), getString(R.string.network_error));
                            }
                        } else {
                            if(currentStory!=null) {
                                Fragment fragment = new ModalFragment();

                                try {


                                    Bundle args = new Bundle();
                                    args.putParcelable("item", currentStory);
                                    args.putParcelableArrayList("list", (ArrayList) allStories);
                                    Transition slide = new Slide();
                                    slide.setStartDelay(0L);
                                    slide.setDuration(150L);
                                    fragment.setArguments(args);
                                    fragment.setExitTransition(slide);

                                    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                                    transaction.add(R.id.main_frame, fragment);
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                } catch (IllegalStateException ex) {
                                    Log.e("IllegalStateException", "ex:" + ex);
                                }
                            }
                            isPlaying = !isPlaying;
                        }

                    }

                }
            });

            // Runs the activity's back handling 200 ms after the tap, on the main thread.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requireActivity().onBackPressed();
                        }
                    }, 200);
                }
            });
            userNameLabel.setText(prefs.getUserName());
            userEmailLabel.setText(prefs.getUserEmail());
            // The badge text is chosen once, when the view is created, from the subscription flag.
            if(prefs.getSubscription()){
                badgeLabel.setText("vous êtes premium !");
            }else{
                badgeLabel.setText("vous êtes invité(e)!");
            }
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logged-in users get the account drawer and guests get the login drawer, both
                    // sliding in from the end edge.
                    if (prefs.getLogin())
                        mainDrawer.openDrawer(GravityCompat.END);
                    else
                        guestDrawer.openDrawer(GravityCompat.END);

                }
            });
            // Asks for confirmation in a dialog that cannot be dismissed by tapping outside. "Oui"
            // removes the story from the saved downloads list, saves the list again through
            // setDownload, deletes the local audio files and hides the delete button. "Non" only
            // cancels.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogBuilder = new AlertDialog.Builder(requireActivity());
                    dialogBuilder.setMessage("Souhaitez vous vraiment supprimer cette histoire ?");
                    dialogBuilder.setCancelable(false);
                    DialogInterface.OnClickListener positiveListener =
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // delete story
                                    for (int i = 0; i < savedStories.size(); i++) {

                                        // Entries are matched on slug, ignoring case, and the
                                        // match is removed at index i.
                                        if (savedStories.get(i).slug.equalsIgnoreCase(currentStory.slug)) {
                                            savedStories.remove(i);
                                        }
                                    }
                                    // The updated list is written back as JSON so the removal
                                    // lasts across restarts.
                                    Gson gsonInner = new Gson();
                                    String jsonInner = gsonInner.toJson(savedStories);
                                    prefs.setDownload(jsonInner);


                                    // File names are category + index + part + ".mp3". For
                                    // category "X" this tries "X0Day.mp3" to "X2Day.mp3" here and
                                    // "X0Night.mp3" to "X5Night.mp3" below, deleting those that
                                    // exist.
                                    for (int i = 0; i < 3; i++) {

                                        File file = new File(filesDir, currentStory.category + i + "Day" + ".mp3");
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                    for (int i = 0; i < 6; i++) {

                                        File file = new File(filesDir, currentStory.category + i + "Night" + ".mp3");
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }

                                    deleteButton.setVisibility(View.GONE);

                                }
                            };
                    dialogBuilder.setPositiveButton("Oui", positiveListener);

                    DialogInterface.OnClickListener negativeListener =
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            };
                    dialogBuilder.setNegativeButton("Non", negativeListener);

                    AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.setTitle("Supprimer cette histoire");
                    alertDialog.show();
                }
            });

            // When arguments were given, bindStory has just set relatedStories to an empty list,
            // so the loop adds nothing yet. The block then mainly seeds allStories with
            // currentStory at index 0 and attaches adapters. Without arguments relatedStories is
            // null and the block is skipped.
            if (relatedStories != null) {

                for (int i = 0; i < relatedStories.size(); i++) {
                    Story relatedStory = relatedStories.get(i);
                    try {

                        if (Integer.parseInt(relatedStory.date) < 6) {
                            stories3To5.add(relatedStory);
                        } else if (Integer.parseInt(relatedStory.date) > 5 && Integer.parseInt(relatedStory.date) < 8) {
                            stories6To7.add(relatedStory);
                        } else if (Integer.parseInt(relatedStory.date) >= 8) {
                            stories8Plus.add(relatedStory);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                ArrayList<Story> currentList = new ArrayList<>();
                currentList.add(currentStory);

                // Passing each band through a HashSet drops items that Story's equals/hashCode
                // treat as the same, and does not keep their order.
                HashSet<Story> uniqueStories = new HashSet<>(stories3To5);

                stories3To5 = new ArrayList<>(uniqueStories);
                uniqueStories = new HashSet<>(stories6To7);
                stories6To7 = new ArrayList<>(uniqueStories);

                uniqueStories = new HashSet<>(stories8Plus);
                stories8Plus = new ArrayList<>(uniqueStories);


                // allStories becomes the current story followed by the 3–5, 6–7 and 8+ items;
                // bindStory later overwrites index 0 when the story changes.
                allStories.addAll(0, currentList);
                if(stories3To5.size()>0)
                    allStories.addAll(stories3To5);
                if(stories6To7.size()>0)
                    allStories.addAll(stories6To7);
                if(stories8Plus.size()>0)
                allStories.addAll(stories8Plus);



                ItemClickListener listeners3To5 = new ItemClickListener() {
                    @Override
                    public void onItemClick(final int position, String progress) {

                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                currentStory = stories3To5.get(position);
                                bindStory();
                                scrollView.scrollTo(0, 0);
                            }
                        });
                    }
                };

                ItemClickListener listeners6To7 = new ItemClickListener() {
                    @Override
                    public void onItemClick(final int position, String progress) {

                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                currentStory = stories6To7.get(position);
                                bindStory();
                                scrollView.scrollTo(0, 0);
                            }
                        });
                    }
                };

                ItemClickListener listeners8Plus = new ItemClickListener() {
                    @Override
                    public void onItemClick(final int position, String progress) {

                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                currentStory = stories8Plus.get(position);
                                bindStory();
                                scrollView.scrollTo(0, 0);
                            }
                        });

                    }
                };

                adapter3To5 = new HomeAdapter(stories3To5, getContext(), listeners3To5);
                adapter6To7 = new HomeAdapter(stories6To7, getContext(), listeners6To7);
                adapter8Plus = new HomeAdapter(stories8Plus, getContext(), listeners8Plus);

                recyclerView3To5.setAdapter(adapter3To5);
                recyclerView6To7.setAdapter(adapter6To7);
                recyclerView8Plus.setAdapter(adapter8Plus);
            }

            // Every band starts hidden; showRelatedStories reveals the non-empty ones after its
            // delay.
            label3To5.setVisibility(View.GONE);
            recyclerView3To5.setVisibility(View.GONE);
            label6To7.setVisibility(View.GONE);
            recyclerView6To7.setVisibility(View.GONE);
            label8Plus.setVisibility(View.GONE);
            recyclerView8Plus.setVisibility(View.GONE);
            recyclerViewBottom.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Log.e(VolleyLog.TAG, "onViewCreatedSubscriptionFragment", ex);
            throw ex;
        }
        // Reads the user's progression list of integer ids straight from the underlying
        // SharedPreferences. Both the slug and each entry are parsed as int, so a non-numeric slug
        // throws out of the click. For example, with [12, 40] and slug "40", liked becomes true,
        // the unlike icon is shown and postLike("40", false) is sent.
        likeHeart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Boolean liked = false;
                Gson gson = new Gson();
                String json = prefs.prefs.getString("progression_user", "");
                Type type = new TypeToken<List<Integer>>() {
                }.getType();
                likedIds = new ArrayList<Integer>();
                likedIds = gson.fromJson(json, type);
                // If the list is missing or empty, the story is added to favourites and sent as a
                // like. Otherwise it counts as liked only if its id is in the list. Both ids must
                // parse as integers.
                if (likedIds != null && likedIds.size() > 0)

                    for (int i = 0; i < likedIds.size(); i++) {

                        if (Integer.parseInt(currentStory.slug) == Integer.parseInt(likedIds.get(i).toString())) {
                            liked = true;
                            break;
                        }

                    }
                else {
                    favoriteStories.add(currentStory);
                    Gson gsonInner = new Gson();
                    String jsonInner = gsonInner.toJson(favoriteStories);
                    prefs.setStoryFavoris(jsonInner);
                    liked = false;
                }

                isLiked = liked;


                // A story already in the list is unliked, and any other is liked. The icon changes
                // right away, before the server answers.
                if (isLiked) {

                    likeHeart.setImageDrawable(getContext().getDrawable(R.drawable.unlike_heart_icon));
                    postLike(currentStory.slug, false);
                } else {

                    likeHeart.setImageDrawable(getContext().getDrawable(R.drawable.heart_filled));
                    postLike(currentStory.slug, true);
                }

            }

        });

        tagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(String tag) {

            }
        });

        // Opens the character screen over this one. Hero takes heroId from slug, slug from
        // sortKey, heroName from title, intro from previewUrl, trailer from color and heroImage
        // from price. The click is ignored while no story is bound.
        ficheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentStory == null)
                    return;
                Fragment fragment = new CharacterFragment();


                try {
                    Hero hero = new Hero();


                    hero.heroId = currentStory.slug;
                    hero.slug = currentStory.sortKey;
                    hero.heroName = currentStory.title;
                    hero.intro = currentStory.previewUrl;
                    hero.trailer = currentStory.color;
                    hero.heroImage = currentStory.price;

                    Bundle args = new Bundle();
                    args.putParcelable("hero", hero);


                    Transition slide = new Slide();
                    slide.setStartDelay(0L);
                    slide.setDuration(150L);
                    fragment.setArguments(args);
                    fragment.setExitTransition(slide);

                    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                    transaction.add(R.id.main_frame, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    Log.e("IllegalStateException", "ex:" + ex);
                }
            }
        });
        // Flips the stored theme flag, then restyles this screen from the new value: true gives
        // the night icon, the home_bg background and white text, and false gives the sun icon, a
        // white background and dark text. bindStory then runs again, reloading images and
        // scheduling the related lists again.
        themeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                prefs.setTheme(!prefs.getTheme());
                if (prefs.getTheme()) {
                    themeButton.setBackgroundResource(R.drawable.ic_baseline_nights_stay_24);
                    scrollView.setBackground(getResources().getDrawable(R.drawable.home_bg));
                    titleText.setTextColor(Color.parseColor("#FFFFFF"));
                    summaryText.setTextColor(Color.parseColor("#FFFFFF"));
                    characterName.setTextColor(Color.parseColor("#FFFFFF"));
                    headerLabel.setTextColor(Color.parseColor("#FFFFFF"));
                    sectionTitle.setTextColor(Color.parseColor("#FFFFFF"));
                    label3To5.setTextColor(Color.parseColor("#FFFFFF"));
                    label6To7.setTextColor(Color.parseColor("#FFFFFF"));

                    label8Plus.setTextColor(Color.parseColor("#FFFFFF"));


                } else {
                    themeButton.setBackgroundResource(R.drawable.ic_wb_sunny_black_24dp);
                    scrollView.setBackground(getResources().getDrawable(R.drawable.home_white_bg));
                    titleText.setTextColor(Color.parseColor("#000000"));
                    summaryText.setTextColor(Color.parseColor("#525252"));
                    characterName.setTextColor(Color.parseColor("#009FDF"));
                    headerLabel.setTextColor(Color.parseColor("#525252"));
                    sectionTitle.setTextColor(Color.parseColor("#000000"));
                    label3To5.setTextColor(Color.parseColor("#525252"));
                    label6To7.setTextColor(Color.parseColor("#525252"));
                    label8Plus.setTextColor(Color.parseColor("#525252"));
                }

                bindStory();
            }
        });
        // Search replaces the content of main_frame instead of adding over it, still on the back
        // stack; an IllegalStateException from commit is ignored.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SearchFragment searchFragment = new SearchFragment();

                try {

                    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_frame, searchFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ignored) {
                }
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same search navigation, reached from the account drawer, which is then closed.
                SearchFragment searchFragment = new SearchFragment();

                try {

                    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_frame, searchFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ignored) {
                }
                mainDrawer.closeDrawer(GravityCompat.END);
            }
        });
        // Shares a fixed plain-text message through the system chooser.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Lune Bleue\n");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Comme moi, grâce à Lune Bleue, partagez un moment de complicité avec votre enfant, développez son imaginaire, améliorez ses fonctions cognitives, et gardez-le éloigné des écrans. Plus de 500 histoires inédites de 3 à 12 ans, dont 6 offertes.\n\n Télécharger l'application sur https://play.google.com/store/apps/details?id=com.welvavia.app&hl=fr");
                startActivity(Intent.createChooser(sendIntent, "Partager l'application via"));
            }

        });
        shareButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Second share variant: the subject carries the download link, and the text leaves
                // it out.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "https://play.google.com/store/apps/details?id=com.welvavia.app&hl=fr");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Comme moi, grâce à Lune Bleue, partagez un moment de complicité avec votre enfant, développez son imaginaire, améliorez ses fonctions cognitives, et gardez-le éloigné des écrans. Plus de 500 histoires inédites de 3 à 12 ans, dont 6 offertes.");
                startActivity(Intent.createChooser(sendIntent, "Partager l'application via"));
            }
        });
        searchButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchFragment searchFragment = new SearchFragment();

                try {

                    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_frame, searchFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ignored) {
                }
                mainDrawer.closeDrawer(GravityCompat.END);
            }
        });
        // Opens the rating screen in place of this one, then closes the account drawer.
        ratingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RatingFragment ratingFragment = new RatingFragment();

                try {

                    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_frame, ratingFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ignored) {
                }
                mainDrawer.closeDrawer(GravityCompat.END);
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logging out only clears the login and subscription flags in preferences; the
                // drawer labels set in onViewCreated keep their text.
                mainDrawer.closeDrawer(GravityCompat.END);
                prefs.setLogin(false);
                prefs.setSubscription(false);
            }
        });
        closeGuestMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-enables the Facebook login row, which its own click disables.
                facebookLoginLayout.setEnabled(true);
                facebookLoginLayout.setClickable(true);
                guestDrawer.closeDrawer(GravityCompat.END);
            }
        });
        closeUserMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                facebookLoginLayout.setEnabled(true);
                facebookLoginLayout.setClickable(true);
                mainDrawer.closeDrawer(GravityCompat.END);
            }
        });
        emailLoginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Email login starts the login activity and finishes the host activity, so back
                // does not return here.
                Intent intent = new Intent(requireActivity(), LoginActivity.class);
                startActivity(intent);
                requireActivity().finish();
            }
        });
        facebookLoginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row stays disabled until a drawer close button re-enables it, so a second
                // tap is ignored even after a network error.
                facebookLoginLayout.setEnabled(false);
                facebookLoginLayout.setClickable(false);
                Bundle bundle = new Bundle();
                analytics.logEvent("LoginFacebookButtonClick", bundle);
                // The analytics event is logged before the network check, so offline taps are
                // counted too.
                if (!StoryApplication.isNetworkAvailable(requireActivity().getApplicationContext())) {
                    StoryApplication.showMessage(getContext(), getString(R.string.error), getString(R.string.network_error));
                } else {
                    AppUtils.showProgressDialog(getActivity());
                    // Any previous Facebook session is cleared before asking for the "email" read
                    // permission, with this fragment as the caller.
                    LoginManager.getInstance().logOut();
                    List<String> permissions = Arrays.asList("email");

                    LoginManager.getInstance().logInWithReadPermissions(StoryDetailFragment.this, permissions);
                }
                guestDrawer.closeDrawer(GravityCompat.END);

            }
        });



        // Switch states are set from preferences before the listeners below are attached, so these
        // setChecked calls write nothing.
        if (prefs.getAge3To5Yrs().equalsIgnoreCase("yes")) {
            switch3To5.setChecked(true);
            switch3To5Alt.setChecked(true);
        } else {
            switch3To5.setChecked(false);
            switch3To5Alt.setChecked(false);
        }

        if (prefs.getAge6To7Yrs().equalsIgnoreCase("yes")) {
            switch6To7.setChecked(true);
            switch6To7Alt.setChecked(true);
        } else {
            switch6To7.setChecked(false);
            switch6To7Alt.setChecked(false);
        }



        if (prefs.getAge8Yrs().equalsIgnoreCase("yes")) {
            switch8Plus.setChecked(true);
            switch8PlusAlt.setChecked(true);
        } else {
            switch8Plus.setChecked(false);
            switch8PlusAlt.setChecked(false);
        }

        // Each switch writes "yes" or "no" under its age key and commits at once, then
        // selectDefaultAgeGroup runs to keep at least one band on.
        switch8Plus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean value) {

                if (value) {
                    prefs.editor.putString("8_yrs", "yes");
                    prefs.editor.commit();
                }else  {
                    prefs.editor.putString("8_yrs", "no");
                    prefs.editor.commit();
                }
                selectDefaultAgeGroup();
            }
        });
        switch6To7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean value) {

                if (value) {
                    prefs.editor.putString("6_7_yrs", "yes");
                    prefs.editor.commit();
                } else {
                    prefs.editor.putString("6_7_yrs", "no");
                    prefs.editor.commit();
                }
                selectDefaultAgeGroup();
            }
        });
        switch3To5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean value) {

                if (value) {
                    prefs.editor.putString("3_5_yrs", "yes");
                    prefs.editor.commit();
                }else  {
                    prefs.editor.putString("3_5_yrs", "no");
                    prefs.editor.commit();
                }
                selectDefaultAgeGroup();
            }
        });
        switch8PlusAlt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                if (value) {
                    prefs.editor.putString("8_yrs", "yes");
                    prefs.editor.commit();
                }else  {
                    prefs.editor.putString("8_yrs", "no");
                    prefs.editor.commit();

                }
                selectDefaultAgeGroup();
            }
        });
        switch6To7Alt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                if (value) {
                    prefs.editor.putString("6_7_yrs", "yes");
                    prefs.editor.commit();
                }else  {
                    prefs.editor.putString("6_7_yrs", "no");
                    prefs.editor.commit();

                }
                selectDefaultAgeGroup();
            }
        });
        switch3To5Alt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                if (value) {
                    prefs.editor.putString("3_5_yrs", "yes");
                    prefs.editor.commit();
                }else  {
                    prefs.editor.putString("3_5_yrs", "no");
                    prefs.editor.commit();
                }
                selectDefaultAgeGroup();
            }
        });

        // The overlay shows until the user taps it once; the "overlayModal" flag then hides it on
        // later visits.
        if(prefs.prefs.getBoolean("overlayModal",false))
            overlayLayout.setVisibility(View.GONE);
        else
            overlayLayout.setVisibility(View.VISIBLE);
        overlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.editor.putBoolean("overlayModal",true);
                prefs.editor.commit();
                overlayLayout.setVisibility(View.GONE);
            }
        });
        // Swipe gestures on the scroll view; only swipe-right acts.
        scrollView.setOnTouchListener(new SwipeTouchListener(getContext()) {
            @Override
            public void onSwipeRight() {

                // The home screen, shown again, is the one that takes the event logger's messages.
                MainActivity.eventLogger = (MessageListener) MainActivity.homeFragment;
                // Asks the home screen to reload its data before this screen is popped.
                MainActivity.eventLogger.onMessage("refresh_home_data");

                requireActivity().onBackPressed();
            }

            @Override
            public void onSwipeLeft() {
            }

        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the story on screen under HOME_ITEM.
        outState.putParcelable(HOME_ITEM, currentStory);
        Log.d("LIFE", "onSaveInstanceState");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Redraws the whole screen for currentStory and needs bindViews to have run first. It shows
     * the loader, empties the related lists and hides the bands, then fills text, images, tags,
     * play state, download state and like state. Related stories load 3 s later. Each call
     * schedules one delayed related-stories run.
     */
    private void bindStory() {
        loaderView.setVisibility(View.VISIBLE);
        relatedStories = new ArrayList<>();
        // The player list starts with the story shown (onViewCreated fills it after the first bind).
        if (allStories.size() > 0) allStories.set(0, currentStory);
        stories3To5 = new ArrayList<>();
        stories6To7 = new ArrayList<>();
        stories8Plus = new ArrayList<>();
        label3To5.setVisibility(View.GONE);
        recyclerView3To5.setVisibility(View.GONE);
        label6To7.setVisibility(View.GONE);
        recyclerView6To7.setVisibility(View.GONE);
        label8Plus.setVisibility(View.GONE);
        recyclerView8Plus.setVisibility(View.GONE);
        recyclerViewBottom.setVisibility(View.VISIBLE);
        episodeNameText.setText(currentStory.category);
        // date holds the lower age bound, so "6-7" in the catalogue shows as "6+".
        ageLabel.setText(currentStory.date + "+");
        summaryText.setText(currentStory.level);
        // Loads the illustration into the separator image. Returning false from both callbacks
        // lets Glide go on and set the result on the target. An image wider than 1700 px is loaded
        // a second time into the same view.
        Glide.with(requireActivity()).load(currentStory.textUrl).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                int imageWidth = resource.getIntrinsicWidth();
                int imageHeight = resource.getIntrinsicHeight();
                if (imageWidth > 1700) {
                    separatorImage.setVisibility(View.VISIBLE);
                    Glide.with(requireActivity()).load(currentStory.textUrl).into(separatorImage);
                } else {
                    separatorImage.setVisibility(View.VISIBLE);

                }
                return false;
            }
        })
                .into(separatorImage);

        // An empty character name hides the character sheet and both character images; a null name
        // takes the else branch.
        if (currentStory.sortKey!=null && currentStory.sortKey.isEmpty()) {
            ficheLayout.setVisibility(View.GONE);
            characterImage.setVisibility(View.GONE);
            smallCharacterImage.setVisibility(View.GONE);
            smallCharacterName.setVisibility(View.GONE);
        } else {
            characterName.setText(currentStory.sortKey);
            Glide.with(requireActivity()).load(currentStory.color).transition(DrawableTransitionOptions.withCrossFade()).into(smallCharacterImage);
            smallCharacterName.setText(currentStory.sortKey);
            Glide.with(requireActivity()).load(currentStory.color).transition(DrawableTransitionOptions.withCrossFade()).into(characterImage);
            ficheLayout.setVisibility(View.VISIBLE);
            characterImage.setVisibility(View.VISIBLE);
            smallCharacterImage.setVisibility(View.VISIBLE);
            smallCharacterName.setVisibility(View.VISIBLE);
        }

        // The TagGroup shows the tag values (story.related), not the keys used for matching; no
        // tags, or no values, gives an empty group.
        if (currentStory.tags==null) {
            tagGroup.setTags("");
        } else {
            if (currentStory.related.size() > 0)
                tagGroup.setTags(currentStory.related);
            else
                tagGroup.setTags("");
        }

        currentStoryId=currentStory.slug;
        // The playing animation is shown only when audio is flagged as playing and the stored play
        // id is this story's slug; otherwise the plain player icon is shown.
        isPlaying = prefs.getAudioPlaying();

        if (isPlaying && prefs.getPlayId().equalsIgnoreCase(currentStory.slug)) {
            playButton.setBackgroundColor(getResources().getColor(R.color.transparent));
            playButton.setVisibility(View.VISIBLE);
            playOverlay.setVisibility(View.VISIBLE);

            Glide.with(requireActivity()).asGif().load(R.drawable.playing).transition(DrawableTransitionOptions.withCrossFade()).into(playButton);


        } else {
            playButton.setVisibility(View.VISIBLE);
            playOverlay.setVisibility(View.GONE);
            Glide.with(requireActivity()).load(R.drawable.player_selector_3).transition(DrawableTransitionOptions.withCrossFade()).into(playButton);

        }

        // The download check follows the day/night preference: any value other than "day" selects
        // the "Night" files.
        String timeOfDay = "Day";
        if (prefs.getDayNight().equalsIgnoreCase("day"))
            timeOfDay = "Day";
        else
            timeOfDay = "Night";

        int downloaded = 0;

        // Only index 0 is checked, so for category "X" at night the check is whether "X0Night.mp3"
        // exists.
        for (int i = 0; i < 1; i++) {

            File file = new File(filesDir, currentStory.category + i + timeOfDay + ".mp3");
            if (file.exists()) {
                downloaded++;
            }
        }

        // The visible delete button doubles as the downloaded flag read by the play click.
        if (downloaded > 0) {
            deleteButton.setVisibility(View.VISIBLE);

        } else {
            deleteButton.setVisibility(View.GONE);
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed run does nothing once the fragment is detached, which avoids
                // touching views and Context after it leaves.
                if (getActivity() != null && isAdded()) {
                    if (getActivity() != null && isAdded()) {
                        prefs.getKeyJsonData1();

                        showRelatedStories();
                    }
                }
            }
        }, 3000);


        boolean isPremium = prefs.getSubscription();

        if (!isPremium) {
            boolean isTrial = currentStory.highlighted;
        }

        // Like state here comes from the locally stored favourites, a list of Story objects,
        // rather than the integer progression list used by the click. Slugs are compared as ints;
        // for example, a favourite with slug "40" and current slug "40" gives the filled heart.
        Boolean liked = false;

        Gson gson = new Gson();
        String json = prefs.getStoryFavoris();
        Type type = new TypeToken<List<Story>>() {}.getType();
        likedIds = new ArrayList<>();
        likedIds = gson.fromJson(json, type);

        if (likedIds != null && likedIds.size() > 0) {
            for (int i = 0; i < likedIds.size(); i++) {

                if (Integer.parseInt(currentStory.slug) == Integer.parseInt(((Story) likedIds.get(i)).slug)) {
                    liked = true;
                    break;
                }

            }

            if (liked)
                likeHeart.setImageDrawable(getContext().getDrawable(R.drawable.heart_filled));
            else
                likeHeart.setImageDrawable(getContext().getDrawable(R.drawable.unlike_heart_icon));
        } else {
            likeHeart.setImageDrawable(getContext().getDrawable(R.drawable.unlike_heart_icon));
        }


        // INVISIBLE keeps the icon's layout space when the story has no text.
        if (currentStory.free)
            readIcon.setVisibility(View.VISIBLE);
        else
            readIcon.setVisibility(View.INVISIBLE);

    }

    /**
     * Ignored when detached or before prefs and currentStory exist. When the stored play id is
     * this story's slug, the message sets the play button: "download" shows a finished icon for 2
     * s, then the player icon and the delete button. "play" stores playing and shows the
     * animation; "pause" stores not playing. "downloading" shows progress and hides delete, and
     * anything else redraws from isPlaying. For other stories only the delete button changes.
     */
    @Override
    public void onMessage(String message) {
        if(getContext()==null)
         return;
        if (prefs != null && currentStory != null) {
            if (prefs.getPlayId().equalsIgnoreCase(currentStory.slug)) {

                if (message.equalsIgnoreCase("download")) {
                    playButton.setVisibility(View.VISIBLE);
                    playOverlay.setVisibility(View.GONE);
                    playButton.setBackground(getResources().getDrawable(R.drawable.download_finish));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The restore runs 2 s later, when the fragment may already be gone.
                            if (!isAdded()) return;
                            playOverlay.setVisibility(View.GONE);
                            playButton.setVisibility(View.VISIBLE);
                            playButton.setBackground(getResources().getDrawable(R.drawable.player_selector_3));
                            Glide.with(requireActivity()).load(R.drawable.player_selector_3).transition(DrawableTransitionOptions.withCrossFade()).into(playButton);

                        }
                    }, 2000);

                    deleteButton.setVisibility(View.VISIBLE);
                } else if (message.equalsIgnoreCase("play")) {
                    prefs.setAudioPlaying(true);
                    playButton.setBackgroundColor(getResources().getColor(R.color.transparent));
                    playOverlay.setVisibility(View.VISIBLE);
                    Glide.with(requireActivity()).asGif().load(R.drawable.playing).transition(DrawableTransitionOptions.withCrossFade()).into(playButton);
                    playButton.setVisibility(View.VISIBLE);

                } else if (message.equalsIgnoreCase("pause")) {
                    prefs.setAudioPlaying(false);
                    playOverlay.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);

                    playButton.setBackground(getResources().getDrawable(R.drawable.player_selector_3));
                    Glide.with(requireActivity()).load(R.drawable.player_selector_3).transition(DrawableTransitionOptions.withCrossFade()).into(playButton);
                } else if (message.equalsIgnoreCase("downloading")) {
                    playButton.setBackground(getResources().getDrawable(R.drawable.download_encours));
                    playButton.setVisibility(View.VISIBLE);
                    playOverlay.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                } else if (isPlaying && prefs.getPlayId().equalsIgnoreCase(currentStory.slug)) {
                    playButton.setBackgroundColor(getResources().getColor(R.color.transparent));
                    playButton.setVisibility(View.VISIBLE);
                    playOverlay.setVisibility(View.VISIBLE);
                    Glide.with(requireActivity()).asGif().load(R.drawable.playing).transition(DrawableTransitionOptions.withCrossFade()).into(playButton);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                    playOverlay.setVisibility(View.GONE);
                    Glide.with(requireActivity()).load(R.drawable.player_selector_3).transition(DrawableTransitionOptions.withCrossFade()).into(playButton);
                }


            } else {
                if (message.equalsIgnoreCase("download"))
                    deleteButton.setVisibility(View.VISIBLE);
                else if (message.equalsIgnoreCase("download_limit_number_offline"))
                    deleteButton.setVisibility(View.GONE);
                else if (message.equalsIgnoreCase("downloading"))
                    deleteButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called after any age switch change. For example, with 3–5 and 6–7 already off, turning off
     * 8+ turns both 3–5 switches back on and stores "yes" for that band.
     */
    private void selectDefaultAgeGroup() {

        String age3To5 = prefs.getAge3To5Yrs();
        String age6To7 = prefs.getAge6To7Yrs();
        String age8Plus = prefs.getAge8Yrs();

        // at least one age group stays selected
        if (age3To5.equalsIgnoreCase("no") &&
                age6To7.equalsIgnoreCase("no") &&
                age8Plus.equalsIgnoreCase("no")) {

            switch3To5.setChecked(true);
            switch3To5Alt.setChecked(true);
            prefs.editor.putString("3_5_yrs", "yes");
            prefs.editor.commit();

        }
    }

    /**
     * Posts a form with user_id, genre_id set to the story id, and like set to "198" when like is
     * true or "188" otherwise. The cached entry for the endpoint is cleared first. A response that
     * parses as JSON triggers fetchGenreProgress, while a parse failure or network error is only
     * logged. Requests time out after 5000 ms with Volley's default retries.
     */
    public void postLike(final String id, Boolean like) {
        String code = "198";
        if(like)
            code = "198";
        else
            code="188";

        final String likeCode = code;
        String endpoint = "https://app.example/wp-json/sdr/v1/genre/like";
        Cache cache = StoryApplication.getInstance().getRequestQueue().getCache();
        // invalidate with fullExpire true marks the entry expired, and remove then deletes it.
        cache.invalidate(endpoint, true);
        StoryApplication.getInstance().getRequestQueue().getCache().remove(endpoint);

        String url = endpoint.replace(" ", "%20");
        Request<String> strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            fetchGenreProgress(prefs.getUserId());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("", "Error: " + error.getMessage());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // The form body goes with url-encoded and no-cache headers.
                HashMap<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("cache-control", "no-cache");
                return params;
            }

            @Override
            public Map<String, String> getParams() {
                // getParams reads the user id from preferences when Volley builds the body, not
                // when postLike is called.
                HashMap<String, String> params = new HashMap<>();
                params.put("user_id", prefs.getUserId());
                params.put("genre_id", id);
                params.put("like", likeCode);
                return params;
            }

        };

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(retryPolicy);
        StoryApplication.getInstance().addToRequestQueue(strReq, "string_req_pos");
        // After queuing, the cached fbcheck response is also marked expired, so its next request
        // goes to the server.
        StoryApplication.getInstance().getRequestQueue().getCache().invalidate("https://app.example/wp-json/sdr/v1/fbcheck", true);
    }

    /**
     * Fetches the user's progression with a GET to the endpoint with the user id appended to the
     * path. The result is handled by UserProgressionListener and errors by LogErrorListener. The
     * timeout and retries are the same as for the like request.
     */
    private void fetchGenreProgress(final String userId) {

        String endpoint = "https://app.example/wp-json/sdr/v1/genre/progress/u/";
        Cache cache = StoryApplication.getInstance().getRequestQueue().getCache();
        cache.invalidate(endpoint, true);
        StoryApplication.getInstance().getRequestQueue().getCache().remove(endpoint);
        String url = endpoint + userId;

        StringRequest strReq = new StringRequest(Request.Method.GET, url,
                new UserProgressionListener(this), new LogErrorListener(this));
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        StoryApplication.getInstance().addToRequestQueue(strReq, "string_req_pos");
        String nonceUrl = "https://app.example/sdrmobileapi/get_nonce/?controller=user&method=register";
        // Also expires the cached nonce response after the request is queued.
        StoryApplication.getInstance().getRequestQueue().getCache().invalidate(nonceUrl, true);
    }

    /**
     * Owner type of BookListTypeToken (a Gson token for a list of terms); it holds no state.
     */
    public static class BookListLoader {
    }
}
