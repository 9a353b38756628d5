/*
 * Shows one character's series: a header built from the Story passed as "hero" in the arguments, a
 * list of that character's episodes parsed from a JSON string kept in AppPreferences, two side
 * drawers for logged-in users and guests, age-group switches saved to preferences, a theme toggle
 * and a button that plays the series in sequence. onCreate sets up the expandable item manager.
 * onViewCreated creates prefs, binds views, reads hero, wires the listeners and fills the header,
 * and a task posted 300 ms later parses the episodes, wraps SagaAdapter with the manager and
 * attaches it to the list. parseEpisodes reads hero and writes to episodeText, so it has to run
 * after bindViews and after the arguments are read. onDestroyView releases the manager and
 * adapters and leaves a fresh manager for the next view.
 */
package app.ui.fragments;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.auth.RegistrationFragment;
import app.callback.MessageListener;
import app.callback.ItemClickListener;
import app.model.Story;
import app.prefs.AppPreferences;
import app.prefs.SwipeTouchListener;
import app.ui.adapter.SagaAdapter;

import com.bumptech.glide.Glide;
import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.welvavia.app.R;
import com.welvavia.app.ui.activities.LoginActivity;
import com.welvavia.app.ui.activities.MainActivity;
import com.welvavia.app.ui.fragments.SubscriptionNewFragment;
import com.welvavia.app.utils.StoryApplication;

import developer.shivam.crescento.CrescentoImageView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SeriesFragment extends RegistrationFragment implements RecyclerViewExpandableItemManager.OnGroupCollapseListener, RecyclerViewExpandableItemManager.OnGroupExpandListener, MessageListener {

    /**
     * After parsing this is a fixed-size list. MainActivity.currentStories and PlayOptionsFragment may
     * hold this same object.
     */
    public List<Story> episodes;
    /**
     * Static, so every instance shares it. The continuous-play button replaces it with the list
     * Gson decodes from the saved preference, which is null when nothing is decoded.
     */
    public static ArrayList<Story> continuedEpisodes;
    /**
     * A new instance is created in onViewCreated each time the view is built.
     * selectDefaultAgeGroup and updateHeaderViews dereference it, so they must not run before
     * that.
     */
    public AppPreferences prefs;
    public TextView nameText;
    public TextView descText;
    public TextView episodeText,ageLabel,badgeLabel;
    /**
     * Read from the "hero" argument in onViewCreated. parseEpisodes keeps only entries whose
     * character_name equals its sortKey, ignoring case, and puts this same object in place of the
     * entry whose id equals its slug.
     */
    public Story hero;
    /**
     * The manager's wrapper around episodeAdapter. It is the adapter the list actually shows, and
     * onDestroyView releases it.
     */
    public RecyclerView.Adapter wrappedAdapter;
    public SagaAdapter episodeAdapter;
    public RecyclerView recyclerView,bottomSpaceRecyclerView;
    /**
     * Each switch has a Bis twin bound to a second view. Both members of a pair write the same
     * preference key, so changing either one stores the same value.
     */
    public Switch switch3To5,switch6To7,switch8Plus,switch3To5Bis,switch6To7Bis,switch8PlusBis;
    /**
     * Created in onCreate and replaced in onDestroyView. The posted task in onViewCreated wraps
     * the adapter with it and attaches it to the list once per view.
     */
    public RecyclerViewExpandableItemManager expandableManager;
    public ImageView backImage,menuImage,searchImage,continuousPlayButton,darkThemeToggle;
    public DrawerLayout drawerLayout;
    public DrawerLayout guestDrawerLayout;
    public ImageView closeMenuUserButton,closeMenuNoUserButton;
    public NestedScrollView nestedScrollView;
    public FirebaseAnalytics analytics;
    public ConstraintLayout fbLoginButton;
    public ConstraintLayout loginEmailButton;
    public TextView searchButton,shareButton;
    public TextView searchButton2,shareButton2,notationButton;
    public TextView logoutButton;
    public TextView userEmailText,userNameText;
    public CrescentoImageView separatorImage;
    /**
     * Cast from the host in onCreate, which ties this fragment to MainActivity as its host; any
     * other host throws ClassCastException.
     */
    public MainActivity mainActivity;

    /**
     * An item click listener that ignores every call. The episode adapter receives it.
     */
    public ItemClickListener emptyListener = new ItemClickListener() {
        @Override
        public void onItemClick(int progress, String message) {


        }
    };

    public ItemClickListener errorListener = new ItemClickListener() {
        @Override
        public void onItemClick(int progress, String message) {
            if (hero!=null){
                throw null;
            }}
    };

    /**
     * Keeps at least one age group on. When all three prefs read "no", the 3–5 pair is checked
     * again and "yes" is stored. Checking switch3To5 fires its listener, which writes "yes" and calls
     * back here once more. That second call stops because the pref is no longer "no".
     */
    public static void selectDefaultAgeGroup(SeriesFragment fragment) {
        String age3To5Yrs = fragment.prefs.getAge3To5Yrs();
        String age6To7Yrs = fragment.prefs.getAge6To7Yrs();
        String age8Yrs = fragment.prefs.getAge8Yrs();

        // At least one age group stays selected
        if (age3To5Yrs.equalsIgnoreCase("no") && age6To7Yrs.equalsIgnoreCase("no") && age8Yrs.equalsIgnoreCase("no")) {
            fragment.switch3To5.setChecked(true);
            fragment.switch3To5Bis.setChecked(true);
            AppPreferences prefs = fragment.prefs;
            // Writing the key here as well leaves it "yes" even when neither switch changes state
            // and so no listener fires.
            prefs.editor.putString("3_5_yrs", "yes");
            prefs.editor.commit();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Fragment throws SuperNotCalledException if the super call is left out.
        super.onCreate(savedInstanceState);

        mainActivity = (MainActivity) requireActivity();
        // Stores this instance in MainActivity's static eventLogger field, where it stays until
        // something assigns another value.
        MainActivity.eventLogger = this;

        // Restores the expanded-group state saved under this key. On first creation there is no
        // bundle, and null is passed.
        Parcelable eimSavedState = (savedInstanceState != null) ? savedInstanceState.getParcelable("RecyclerViewExpandableItemManager") : null;
        expandableManager = new RecyclerViewExpandableItemManager(eimSavedState);

        expandableManager.setOnGroupExpandListener(this);

        expandableManager.setOnGroupCollapseListener(this);
    }
    /**
     * Called by the theme toggle after the colours change. It re-reads the stored JSON through
     * parseEpisodes, which replaces the episodes field and refreshes the episode count, and then
     * redraws the header texts and image from hero.
     */
    public final void updateHeaderViews() {

        parseEpisodes(prefs.getKeyJsonData1());
        Log.d("TAG_JSON", prefs.getKeyJsonData1());
        nameText.setText(hero.sortKey);
        descText.setText(hero.title);
        ageLabel.setText(hero.date+"+");
        // Glide loads hero.audioUrl asynchronously into separatorImage, tied to the activity's
        // lifecycle.
        Glide.with(requireActivity()).load(hero.audioUrl).into(separatorImage);
    }

    /**
     * Expects an object of groups, each an object whose values are story objects, so every inner
     * entry is a candidate whatever its outer key. It starts from a new empty list, so a failure
     * before the loop leaves episodes empty rather than holding the previous list. Matching
     * entries are sorted by episode number, and the count is written to episodeText.
     */
    public final void parseEpisodes(String episodesData) {
        episodes=new ArrayList<>();
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(episodesData);
            Iterator<?> listIter = jObject.keys();
            while (listIter.hasNext()) {
                String key = (String) listIter.next();
                JSONObject storiesTypesObject = jObject.getJSONObject(key);
                Iterator<?> storyIter =storiesTypesObject.keys();
                while (storyIter.hasNext()) {
                    String newKey = (String) storyIter.next();
                    // This call sits outside the per-entry try. A value that is not an object
                    // throws JSONException to the outer catch and ends the whole parse, leaving
                    // episodes with the matches found so far, unsorted, and the count text
                    // unchanged.
                    JSONObject data=storiesTypesObject.getJSONObject(newKey);
                    try {
                        try {
                            String storyId=data.getString("id");
                            String episodeNumber=data.getString("character_episode_nr");
                            String season=data.getString("character_season");
                            String storyTitle=data.getString("title");
                            String avatar=data.getString("character_transparent_avatar");
                            String characterColor=data.getString("character_color");
                            String illustration=data.getString("illustration");
                            String ageGroup = "";
                            try {
                                String parts[] = data.getString("age_group").split("-");
                                ageGroup= parts[0];
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                            String characterName=data.getString("character_name");

                            try {
                                boolean sameCharacter = characterName.equalsIgnoreCase(hero.sortKey);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }

                        // Entries under these two inner keys are skipped, matched ignoring case,
                        // although the reads above have already run on them.
                        if (newKey.equalsIgnoreCase("by_character") || newKey.equalsIgnoreCase("all_tags")){
                            continue;
                        }

                        // From here on, a missing required key throws, and the catch at the end of
                        // this entry drops it while the loop goes on. The Story fields take values
                        // from keys unlike their names: readerName holds the episode number, image
                        // the season, date the age group's lower bound, cover the short playlist
                        // and link the long one.
                        Story story=new Story();
                        // Optional here, but a kept entry reads title again below without the
                        // check, so an entry for this character that has no title is dropped.
                        if (data.has("title")) {
                            story.category=data.getString("title");
                        }

                        story.slug=data.getString("id") ;
                        // The episode number is read as a string first. If that throws, getInt
                        // reads it and String.valueOf formats it, and if both fail the entry is
                        // dropped; the season is read the same way in both branches.
                        try{
                            story.readerName=data.getString("character_episode_nr");
                            story.image=data.getString("character_season");

                        }catch (Exception ex){
                            story.readerName=String.valueOf(data.getInt("character_episode_nr"));
                            story.image= data.getString("character_season");
                        }
                        // Optional flags: when a key is absent, highlighted or free keeps whatever
                        // value Story starts with.
                        if (data.has("api_is_trial")) {
                            story.highlighted=data.getBoolean("api_is_trial");
                        }
                        if (data.has("is_topmobile")) {
                            boolean topMobile=data.getBoolean("is_topmobile");
                        }
                        if (data.has("has_text")) {
                            story.free=data.getBoolean("has_text") ;
                        }

                        story.duration =data.getString("character_is_saga") ;
                        story.level = data.getString("child_summary") ;

                        story.cover =data.getString("playlist_short");
                        story.title =data.getString("character_description") ;
                        story.link =data.getString("playlist_long");


                        story.color =data.getString("character_transparent_avatar") ;
                        story.price =data.getString("character_color");
                        story.sortKey =data.getString("character_name") ;
                        story.previewUrl =data.getString("character_header_image") ;
                        story.audioUrl =data.getString("character_mobile_image");

                        story.videoUrl = data.getString("is_new");
                        story.genre =data.getString("character_id") ;

                        story.posterUrl =data.getString("is_highlight") ;
                        story.textUrl =data.getString("illustration");
                        // The play count uses the same string-then-int fallback as the episode
                        // number.
                        try{
                            story.shareUrl = data.getString("no_plays");
                        }catch (Exception ex){
                            story.shareUrl = String.valueOf(data.getInt("no_plays"));
                        }
                        // Required for every entry. Only the part before the first dash is kept
                        // below, so "3-5" gives date "3", and a value without a dash is kept
                        // whole.
                        String ageGroupRange=data.getString("age_group");
                        // Only the keys of the tags object are kept, as a list in iteration order,
                        // and their values are ignored. A tags value that is not an object is
                        // logged, and the entry is kept without tags.
                        if (data.has("tags")) {
                            try {
                                JSONObject objects = data.getJSONObject("tags");
                                Iterator<?> keys = objects.keys();

                                ArrayList<String> tags=new ArrayList<>();
                                while( keys.hasNext() ){
                                    String key1 = (String) keys.next();
                                    tags.add(key1);
                                }
                                story.tags=tags;
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                        story.date = ageGroupRange.split("-")[0];
                        // Only entries for hero's character are kept, compared ignoring case;
                        // every other entry is parsed and then dropped. An entry listed under
                        // several outer keys is added once per appearance, as nothing removes
                        // duplicates.
                        if (data.getString("character_name").equalsIgnoreCase(hero.sortKey)){

                            story.category=data.getString("title");
                            // The id match is case-sensitive. When it matches, hero itself goes
                            // into the list, so that position carries hero's own fields rather
                            // than the parsed ones, and hero's category is left as it was.
                            if (story.slug.equals(hero.slug)){
                                episodes.add(hero);
                            }else
                                episodes.add(story);
                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }
            // toArray fills the presized array and returns it, so sorted is the same array as
            // stories.
            Story[] stories=new Story[episodes.size()];
            Story[] sorted = episodes.toArray(stories);

            // Sorts numerically, not as text: episode numbers "10", "2", "1" come out as 1, 2, 10.
            // Arrays.sort on objects is stable, so equal numbers keep their parse order. A number
            // Integer.valueOf cannot parse throws NumberFormatException, which the JSONException
            // catch does not handle, so it leaves this method.
            Arrays.sort(sorted, new Comparator() {
                @Override
                public int compare(Object a, Object b) {
                    String sa = ((Story)a).readerName;
                    String sb = ((Story)b).readerName;
                    return Integer.valueOf(sa).compareTo(Integer.valueOf(sb));
                }
            });
            // Arrays.asList writes set calls through to the sorted array, and the continuous-play
            // button relies on set.
            episodes = Arrays.asList(sorted);
            // Needs episodeText bound by bindViews. With seven kept entries, the text ends in "7
            // épisodes".
            episodeText.setText("Série évènement • "+episodes.size()+" épisodes");
        } catch (JSONException e) {
            // Malformed JSON ends the parse here. episodes keeps the entries added so far, and
            // nothing further is updated.
            e.printStackTrace();
        }

    }

    /**
     * Must run before any listener wiring or parsing, since the view fields start null and are
     * only set here.
     */
    public final void bindViews(View v){
        nestedScrollView = v.findViewById(R.id.nestedScrollView);
        continuousPlayButton = v.findViewById(R.id.selectContiniousPlayBtn);
        closeMenuUserButton  = v.findViewById(R.id.closeMenuBtnUser);
        closeMenuNoUserButton  = v.findViewById(R.id.closeMenuBtnNoUser);

        searchImage = v.findViewById(R.id.searchImageView);
        shareButton =  v.findViewById(R.id.share_btn);
        searchButton = v.findViewById(R.id.search_btn);

        shareButton2 =  v.findViewById(R.id.share_btn2);
        notationButton =  v.findViewById(R.id.notationBtn);
        searchButton2 =  v.findViewById(R.id.search_btn2);
        logoutButton =  v.findViewById(R.id.logout);

        guestDrawerLayout = v.findViewById(R.id.drawerLayout2);
        // Locked closed, the guest drawer cannot be opened by a swipe, but DrawerLayout still lets
        // openDrawer open it, which the menu button does.
        guestDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


        fbLoginButton = v.findViewById(R.id.fbLoginBtn);
        loginEmailButton = v.findViewById(R.id.loginEmailBtn);
        userEmailText = v.findViewById(R.id.user_email);
        userNameText = v.findViewById(R.id.user_name);

        badgeLabel = v.findViewById(R.id.badgeLabel);

        drawerLayout = v.findViewById(R.id.drawerLayout);
        // The logged-in drawer gets the same lock and is also opened only through the menu button.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        menuImage = v.findViewById(R.id.menuImageView);

        backImage = v.findViewById(R.id.backImageView);
        ageLabel = v.findViewById(R.id.img_multiitems);
        darkThemeToggle = v.findViewById(R.id.darkThemeToggle);
        nameText = v.findViewById(R.id.tv_name);
        episodeText = v.findViewById(R.id.tv_episode);
        descText = v.findViewById(R.id.tv_desc);
        recyclerView = v.findViewById(R.id.recyclerView);
        bottomSpaceRecyclerView = v.findViewById(R.id.recyclerView_space_bottom);
        separatorImage=v.findViewById(R.id.img_sep_cortin);
        // The episodes run vertically, and the bottom spacer list scrolls horizontally.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false));
        this.bottomSpaceRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,false));
        // The back arrow and a right swipe on the scroll view both go through the activity's
        // onBackPressed.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().onBackPressed();
            }
        });
        // Ids map by number: switch1 is 3–5, switch2 is 6–7 and switch3 is 8+, and each bis id
        // gives the twin of the same group.
        switch8Plus =  v.findViewById(R.id.switch3);
        switch6To7 =  v.findViewById(R.id.switch2);
        switch3To5 =  v.findViewById(R.id.switch1);

        switch8PlusBis =  v.findViewById(R.id.switch3bis);
        switch6To7Bis =  v.findViewById(R.id.switch2bis);
        switch3To5Bis =  v.findViewById(R.id.switch1bis);
    }

    // Scrolls the list so that an expanded group and its children are visible
    @Override
    public void onGroupExpand(int groupPosition, boolean fromUser, Object payload) {
        // Only expansions made by the user scroll the list; expansions triggered from code leave
        // the scroll position alone.
        if (fromUser) {
            // Row height in pixels comes from list_item_height. The top offset is 16 dp in pixels,
            // truncated by the cast, so a density of 2.625 gives 42.
            int childItemHeight = requireActivity().getResources().getDimensionPixelSize(R.dimen.list_item_height);
            int paddingTop = (int) (16 * requireActivity().getResources().getDisplayMetrics().density);
            // scrollToGroup works as follows.
            // This is an estimate: a count times list_item_height, so it assumes every row has
            // that height.
            // If the group's row is not laid out, no holder is found and nothing scrolls.
            // childrenHeight drops to 0 unless the wrapper reports true for this group.
            // If the group's top has reached paddingTop or gone above it, the group is pinned
            // at paddingTop. This sets the same pending fields as scrollToPositionWithOffset
            // and then relays out.
            // The list's top padding and the item's top margin are subtracted, so the
            // item's visible top lands exactly paddingTop pixels below the list's top.
            // The anchor of a pending saved state is cleared so that restoring it
            // cannot override the pending position.
            // This scrolls just enough to show the estimated children, but never
            // pushes the group above paddingTop. Example: top 400, paddingTop 32,
            // childrenHeight 3×120 = 360, spaceBelow 200. The space needed is 392, so
            // the list scrolls min(368, 192) = 192.
            expandableManager.scrollToGroup(groupPosition, childItemHeight, paddingTop, paddingTop);
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition, boolean fromUser, Object payload) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the same layout getLayoutResId reports. attachToRoot is false because the
        // fragment manager adds the returned view to its container.
        return inflater.inflate(R.layout.series_frg, container, false);
    }

    /**
     * Releases the expandable manager: its touch listener is removed from the list and its
     * references are dropped. A new manager takes its place for the next view.
     */
    @Override
    public void onDestroyView() {
        // A local copy lets the field be replaced below while the old manager is released.
        RecyclerViewExpandableItemManager expandableManager = this.expandableManager;
        if (expandableManager != null) {
            // Release the expandable item manager
            expandableManager.release();
            // A fresh manager serves the view built when the fragment comes back from the back
            // stack.
            this.expandableManager = new RecyclerViewExpandableItemManager(null);
            this.expandableManager.setOnGroupExpandListener(this);
            this.expandableManager.setOnGroupCollapseListener(this);
        }

        // Clearing the animator and adapter detaches the list from the wrapper before that wrapper
        // is released, and the field is then cleared so this fragment holds no reference to the
        // destroyed list.
        if (this.recyclerView != null) {
            this.recyclerView.setItemAnimator(null);
            this.recyclerView.setAdapter(null);
            this.recyclerView = null;
        }

        if (this.wrappedAdapter != null) {
            // Releases each wrapper layer around episodeAdapter, and the field is cleared so the
            // next view builds a new one.
            WrapperAdapterUtils.releaseAll(this.wrappedAdapter);
            this.wrappedAdapter = null;
        }

        // Same rule as in onCreate. The lifecycle check fails without the super call.
        super.onDestroyView();
    }

    @Override public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {

        Log.d("POSITION","in series FRAGMENT" );
        // Analytics is used by the Facebook login button below.
        analytics = FirebaseAnalytics.getInstance(requireActivity().getApplicationContext());
        try {

            // Pref reads below and in the listeners go through this field, which is replaced on
            // each view creation.
            prefs=new AppPreferences(getContext());

            // queueDownload flips between "0" and "2". "0" becomes "2", and any other value, such as
            // "1", becomes "0". A null flag throws here and is rethrown after logging.
            if (MainActivity.queueDownload.equalsIgnoreCase("0")){
                MainActivity.queueDownload = "2";
            }else {
                MainActivity.queueDownload = "0";
            }

            // bindViews runs before the arguments are read, and both run before any view is
            // touched further down.
            bindViews(v);
            Bundle args = getArguments();
            if (args != null) {
                // Without arguments, hero keeps its previous value, which is null on a fresh
                // instance, and the header code below dereferences it.
                this.hero = args.getParcelable("hero");
            }
        }catch (Exception ex) {
            // Logs under Volley's log tag and rethrows, so a failure here still aborts view
            // creation.
            Log.e(com.android.volley.VolleyLog.TAG, "onViewCreatedSeriesFragment", ex);
            throw ex;
        }

        // The drawer header shows the name and email read once from prefs, and the badge text
        // depends on the subscription flag at this moment.
        userNameText.setText(prefs.getUserName());
        userEmailText.setText(prefs.getUserEmail());
        if(prefs.getSubscription()) {
            badgeLabel.setText("vous êtes premium !");
        }else {
            badgeLabel.setText("vous êtes invité(e)!");
        }

        menuImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users get drawerLayout and guests get guestDrawerLayout.
                if (SeriesFragment.this.prefs.getLogin()){
                    drawerLayout.openDrawer(GravityCompat.END);
                }else {
                    guestDrawerLayout.openDrawer(GravityCompat.END);
                }

            }
        });

        // Replaces the main container's fragment with search and keeps this one on the back stack.
        // commit throws IllegalStateException once the activity's state is saved; that case is
        // swallowed and the tap does nothing.
        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment searchFragment = new SearchFragment();
                try {
                    FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.main_frame, searchFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }catch (IllegalStateException exception){

                }
            }
        });
        // Same navigation from the logged-in drawer, which is then closed.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment searchFragment = new SearchFragment();
                try {
                    FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.main_frame, searchFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }catch (IllegalStateException exception){

                }
                drawerLayout.closeDrawer(GravityCompat.END);

            }
        });

        // Shares a plain-text invitation through the system chooser. The subject is the app name,
        // and the text ends with the store address.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Nuit Étoilée" + "\n");

                sharingIntent.putExtra(Intent.EXTRA_TEXT,  "Comme moi, grâce à Nuit Étoilée, " +
                        "partagez un moment de complicité avec votre enfant, développez son imaginaire, améliorez ses fonctions cognitives, " +
                        "et gardez-le éloigné des écrans. Plus de 500 histoires inédites de 3 à 12 ans, dont 6 offertes." + "\n\n"
                        + " Télécharger l'application sur https://play.google.com/store/apps/details?id=com.example.nuitetoilee&hl=fr");
                startActivity(Intent.createChooser(sharingIntent, "Partager l'application via"));

            }
        });

        // The second share entry puts the store address in the subject, and its text carries no
        // address.
        shareButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "https://play.google.com/store/apps/details?id=com.example.nuitetoilee&hl=fr");

                sharingIntent.putExtra(Intent.EXTRA_TEXT,  "Comme moi, grâce à Nuit Étoilée, " +
                        "partagez un moment de complicité avec votre enfant, développez son imaginaire, améliorez ses fonctions cognitives, " +
                        "et gardez-le éloigné des écrans. Plus de 500 histoires inédites de 3 à 12 ans, dont 6 offertes.");
                startActivity(Intent.createChooser(sharingIntent, "Partager l'application via"));

            }
        });

        searchButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment searchFragment = new SearchFragment();
                try {
                    FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.main_frame, searchFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }catch (IllegalStateException exception){

                }
                drawerLayout.closeDrawer(GravityCompat.END);
            }
        });
        // Opens RatingFragment the same way, replacing the main container and adding a back-stack
        // entry before the drawer closes.
        notationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment ratingFragment = new RatingFragment();
                try {
                    FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.main_frame, ratingFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }catch (IllegalStateException exception){

                }
                drawerLayout.closeDrawer(GravityCompat.END);
            }
        });
        // Logging out only clears the login and subscription flags. The drawer texts set above
        // stay as they are until the view is built again, and the menu button then opens the guest
        // drawer because it reads the login flag at click time.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.END);
                SeriesFragment.this.prefs.setLogin(false);
                SeriesFragment.this.prefs.setSubscription(false);
            }
        });
        // Both close buttons re-enable the Facebook button, which its own click disables.
        closeMenuNoUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fbLoginButton.setEnabled(true);
                fbLoginButton.setClickable(true);
                guestDrawerLayout.closeDrawer(GravityCompat.END);
            }
        });
        closeMenuUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fbLoginButton.setEnabled(true);
                fbLoginButton.setClickable(true);
                drawerLayout.closeDrawer(GravityCompat.END);
            }
        });
        loginEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email sign-in opens LoginActivity as a separate activity, and this fragment
                // stays underneath.
                Intent signIn=new Intent(SeriesFragment.this.requireActivity(), LoginActivity.class);
                startActivity(signIn);

            }
        });

        fbLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled on the first tap so repeated taps cannot start several logins; the
                // close-menu buttons enable it again.
                fbLoginButton.setEnabled(false);
                fbLoginButton.setClickable(false);
                Bundle bundle = new Bundle();


                analytics.logEvent("LoginFacebookButtonClick", bundle);
                // hostActivity is inherited from RegistrationFragment. Without a network, only an
                // error message is shown, and the button stays disabled.
                if(!StoryApplication.isNetworkAvailable(hostActivity.getApplicationContext()) ) {
                    StoryApplication.showMessage(getContext(), getString(R.string.error), getString(R.string.network_error));
                } else {
                    SeriesFragment.this.startFacebookLogin();
                    // LoginManager.logOut clears any current session before a new login with the
                    // email read permission starts from this fragment.
                    LoginManager.getInstance().logOut();
                    List<String> permissionNeeds = Arrays.asList("email");
                    LoginManager.getInstance().logInWithReadPermissions(SeriesFragment.this, permissionNeeds);
                }

                // The guest drawer closes in both branches.
                guestDrawerLayout.closeDrawer(GravityCompat.END);


            }
        });


        // Initial states are set before the listeners are attached below. That way restoring the
        // UI writes no prefs and does not call selectDefaultAgeGroup. Any value other than "yes"
        // (ignoring case) shows as unchecked.
        if (prefs.getAge3To5Yrs().equalsIgnoreCase("yes")) {
            switch3To5.setChecked(true);
            switch3To5Bis.setChecked(true);
        } else {
            switch3To5.setChecked(false);
            switch3To5Bis.setChecked(false);
        }


        if (prefs.getAge6To7Yrs().equalsIgnoreCase("yes")) {
            switch6To7.setChecked(true);
            switch6To7Bis.setChecked(true);
        } else {
            switch6To7.setChecked(false);
            switch6To7Bis.setChecked(false);
        }


        if (prefs.getAge8Yrs().equalsIgnoreCase("yes")) {
            switch8Plus.setChecked(true);
            switch8PlusBis.setChecked(true);
        } else {
            switch8Plus.setChecked(false);
            switch8PlusBis.setChecked(false);
        }

        // Each plain and bis switch pair writes the same pref key. commit() writes synchronously,
        // so selectDefaultAgeGroup reads the new value straight away.
        switch8Plus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.editor.putString("8_yrs", "yes");
                    prefs.editor.commit();
                } else {
                    prefs.editor.putString("8_yrs", "no");
                    prefs.editor.commit();

                }
                // Example: with 3–5 and 6–7 off, unchecking 8+ stores 8_yrs as "no", and
                // selectDefaultAgeGroup then finds three "no" values and turns 3–5 back on.
                selectDefaultAgeGroup(SeriesFragment.this);
            }
        });

        switch6To7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.editor.putString("6_7_yrs", "yes");
                    prefs.editor.commit();
                } else {
                    prefs.editor.putString("6_7_yrs", "no");
                    prefs.editor.commit();

                }

                selectDefaultAgeGroup(SeriesFragment.this);
            }
        });

        switch3To5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.editor.putString("3_5_yrs", "yes");
                    prefs.editor.commit();
                } else {
                    prefs.editor.putString("3_5_yrs", "no");
                    prefs.editor.commit();

                }


                selectDefaultAgeGroup(SeriesFragment.this);
            }
        });

        switch8PlusBis.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.editor.putString("8_yrs", "yes");
                    prefs.editor.commit();
                } else {
                    prefs.editor.putString("8_yrs", "no");
                    prefs.editor.commit();

                }


                selectDefaultAgeGroup(SeriesFragment.this);
            }
        });

        switch6To7Bis.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.editor.putString("6_7_yrs", "yes");
                    prefs.editor.commit();
                } else {
                    prefs.editor.putString("6_7_yrs", "no");
                    prefs.editor.commit();

                }


                selectDefaultAgeGroup(SeriesFragment.this);
            }
        });

        switch3To5Bis.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.editor.putString("3_5_yrs", "yes");
                    prefs.editor.commit();
                } else {
                    prefs.editor.putString("3_5_yrs", "no");
                    prefs.editor.commit();

                }


                selectDefaultAgeGroup(SeriesFragment.this);
            }
        });

        continuousPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Does nothing until the posted task has parsed at least one episode.
                if (episodes == null || episodes.isEmpty()) return;
                // Non-subscribers get the subscription screen added on top, with the first episode
                // as "item", and this fragment stays beneath it.
                if (!prefs.getSubscription()){
                    Fragment fragment = new SubscriptionNewFragment();
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("item", episodes.get(0));
                        bundle.putParcelableArrayList("list", null);
                        androidx.transition.Transition transition = new androidx.transition.Slide();
                        transition.setStartDelay(0L);
                        // The Slide exit transition starts at once and lasts 150 ms.
                        transition.setDuration(150L);
                        fragment.setArguments(bundle);
                        fragment.setExitTransition(transition);
                        FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.main_frame, fragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }catch (IllegalStateException exception){
                     Log.e("ex:",exception+"IllegalStateException");

                    }

                } else {
                // Subscribers: the saved list under continuerecouteArry is decoded with Gson. When
                // nothing is decoded, the list is null and no saved progress is found.
                Boolean hasSavedProgress = false;
                Gson gson = new Gson();
                String json = SeriesFragment.this.prefs.prefs .getString("continuerecouteArry", "");
                // ItemListTypeToken supplies the list Type that Gson decodes into.
                Type type = new ItemListTypeToken(SeriesFragment.this).getType();

                continuedEpisodes=new ArrayList<>();
                continuedEpisodes = gson.fromJson(json, type);
                if (continuedEpisodes !=null && continuedEpisodes.size()>0){
                    // For each episode, the first saved entry with the same slug, ignoring case,
                    // replaces it in place. Example: episodes a, b, c with saved b give a, saved
                    // b, c and set hasSavedProgress. The loops make up to episodes × saved
                    // comparisons.
                    for (int k=0;k<episodes.size();k++) {
                        for (int j = 0; j < continuedEpisodes.size(); j++) {
                            if (episodes.get(k).slug.equalsIgnoreCase( continuedEpisodes.get(j).slug)){
                                episodes.set(k,continuedEpisodes.get(j));
                                hasSavedProgress = true;
                                break;
                            }
                        }
                    }
                }

                // No saved progress: continuous mode is switched on with the counter at 0,
                // MainActivity.currentStories takes this same list, and playback starts from the
                // first episode's cover value. A JSONException from playStories is ignored.
                if (!hasSavedProgress){
                    prefs.setContinious(true);
                    prefs.setCounterStorySaga(0);
                    prefs.setContiniousStarting(true);
                    MainActivity.currentStories = episodes;
                    try {
                        mainActivity.playStories(MainActivity.currentStories.get(0).cover,episodes);
                    } catch (JSONException e) {
                    }

                }else {
                    // With saved progress, PlayOptionsFragment receives the merged list through
                    // its items field and is added over this fragment.
                    PlayOptionsFragment fragment = new PlayOptionsFragment();
                    fragment.items = episodes;
                    try {
                        FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.main_frame, fragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }catch (IllegalStateException exception){
                        StoryApplication.logDebug( " JSONException:" + exception);

                    }
                }



              }
            }
        });

        // Toggle the dark theme
        darkThemeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored flag is flipped first and then read back, so the branch matches the
                // new value: true gives the home_bg background with white text, and false gives
                // the white background with blue text.
                prefs.setTheme(!prefs.getTheme() );
                if (prefs.getTheme()){

                    ColorStateList iconTint = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.darkBg));

                    nestedScrollView.setBackground(getResources().getDrawable(R.drawable.home_bg));
                    ageLabel.setTextColor(Color.parseColor("#FFFFFF"));
                    episodeText.setTextColor(Color.parseColor("#FFFFFF"));
                    descText.setTextColor(Color.parseColor("#FFFFFF"));
                }else {
                    ColorStateList iconTint = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.textBlue));

                    nestedScrollView.setBackground(getResources().getDrawable(R.drawable.home_white_bg));
                    ageLabel.setTextColor(Color.parseColor("#009FDF"));
                    episodeText.setTextColor(Color.parseColor("#009FDF"));
                    descText.setTextColor(Color.parseColor("#009FDF"));
                }

                // Re-parses the stored JSON, which replaces episodes with a new list, and
                // refreshes the header texts and image.
                updateHeaderViews();

            }
        });

        bottomSpaceRecyclerView.setVisibility(View.VISIBLE);

        // Swiping right goes back
        nestedScrollView.setOnTouchListener(new SwipeTouchListener(getContext()) {
            @Override
            public void onSwipeRight() {
                requireActivity().onBackPressed();
            }

            @Override
            public void onSwipeLeft() {
            }
        });

        // First fill of the header from hero: sortKey is the name, title is the description, and
        // date gets a plus sign, so "6" shows as "6+". A null hero throws here.
        nameText.setText(hero.sortKey);
        descText.setText(hero.title);
        ageLabel.setText(hero.date+"+");
        Glide.with(requireActivity()).load(hero.audioUrl).into(separatorImage);

        // This Handler is created on the main thread and posts to the main looper. The list is
        // built 300 ms after the view, and until then episodes stays null, so the play button
        // returns early.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                    // The fragment may have been detached during the delay, and in that case
                    // nothing is built.
                    if (getActivity() == null || !isAdded() ) {
                        return;
                    }

                    if (SeriesFragment.this.getActivity() != null) {
                        if (!isAdded()) {
                            return;
                        }
                    } else {
                        return;
                    }

                // The adapter receives the freshly parsed episodes list object.
                parseEpisodes(prefs.getKeyJsonData1());
                Log.d("TAG_JSON", prefs.getKeyJsonData1());


                episodeAdapter=new SagaAdapter(SeriesFragment.this.episodes,getContext(),emptyListener);
                 new SagaAdapter(null,getContext(),errorListener);

                // wrap for expanding
                // The expandable wrapper needs stable ids, so SagaAdapter must enable them before
                // this point or the posted task throws.
                // A manager wraps only one adapter. The expanded state restored in onCreate is
                // used once and then cleared.
                // Listeners parked on the manager in onCreate move onto the new wrapper here, and
                // the manager's copies are cleared.
                wrappedAdapter = expandableManager.createWrappedAdapter(episodeAdapter);

                // Change animations are turned off, so updating a row redraws it without a
                // cross-fade.
                SimpleItemAnimator itemAnimator = new RefactoredDefaultItemAnimator();

                itemAnimator.setSupportsChangeAnimations(false);
                recyclerView.setAdapter(wrappedAdapter);
                recyclerView.setItemAnimator(itemAnimator);
                // Not fixed size, because expanding and collapsing groups change the item count.
                recyclerView.setHasFixedSize(false);


                Drawable divider = requireContext().getDrawable(R.drawable.list_divider_h);
                // A divider from list_divider_h is drawn between rows.
                recyclerView.addItemDecoration(new SimpleListDividerDecorator(divider,true));

                // attach the manager to the list
                // A manager attaches to one RecyclerView only. Attaching twice throws.
                expandableManager.attachRecyclerView(recyclerView);
            }
        }, 300L);
    }

    @Override
    public int getLayoutResId() {
        // The layout id reported to RegistrationFragment matches the one onCreateView inflates.
        return R.layout.series_frg;
    }

    @Override
    public void onMessage(String message){

    }

}
