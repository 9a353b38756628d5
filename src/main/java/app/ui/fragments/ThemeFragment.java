/*
 * Shows the stories linked to one selected theme, split into three horizontal rows by the numeric
 * value of each story's date field, and hosts the side menus around them. onViewCreated drives the
 * work in order. It binds views, then reads the theme from saved state or arguments. It parses the
 * cached tag and story JSON from AppPreferences and gathers matching tags plus one level of
 * related tags. It then collects, de-duplicates and sorts their stories, buckets them, and feeds
 * one HomeAdapter per row. A tap on a row goes through that row's ItemClickListener, which opens a
 * series or detail fragment in main_frame. The rest of onViewCreated wires the menu, share,
 * search, login, age-switch and background-toggle controls, most of which read or write
 * AppPreferences.
 */
package app.ui.fragments;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvavia.app.R;
import com.welvavia.app.ui.activities.LoginActivity;
import com.welvavia.app.ui.activities.MainActivity;
import com.welvavia.app.utils.StoryApplication;

import app.ui.adapter.HomeAdapter;
import app.auth.RegistrationFragment;
import app.callback.ItemClickListener;
import app.model.Book;
import app.model.Story;
import app.prefs.AppPreferences;
import app.prefs.AppUtils;
import app.prefs.SwipeTouchListener;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.Slide;
import com.android.volley.VolleyLog;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Extends RegistrationFragment and returns from getLayoutResId the same layout that onCreateView
 * inflates; startFacebookLogin, called by the Facebook button, is not defined in this class and
 * comes from the superclass chain.
 */
public class ThemeFragment extends RegistrationFragment
{
    /**
     * Tags picked from allTags for the selected theme: the theme's own tag matched by bookId when
     * tagsSelected is true, otherwise the tags whose language field holds the theme's bookId.
     */
    public List<Book> matchingTags;
    /**
     * Tags one level below matchingTags, found by comparing their language field with a matching
     * tag's bookId; stories tagged with these are shown as well.
     */
    public List<Book> relatedTags;
    /**
     * Stories carrying any matching or related tag id; after sorting it becomes a fixed-size list
     * from Arrays.asList, so nothing may be added to or removed from it after that point.
     */
    public List<Story> matchingStories;
    /**
     * Theme whose stories are shown, read from the "theme" argument or the "all_tagsItem" saved
     * state; its genre becomes the title and its bookId drives the tag matching.
     */
    public Book selectedTheme;
    /**
     * Selects how the theme is matched against allTags; it is a Boolean object, so the constructor
     * sets false to keep the unboxing in onViewCreated from failing when no argument or saved
     * state supplies it.
     */
    public Boolean tagsSelected;
    /**
     * Every tag parsed from the JSON in prefs.getSearch(); empty when nothing parses.
     */
    public List<Book> allTags;
    /**
     * All stories parsed from prefs.getAllArry(), then narrowed by AppUtils.filterByAgeRange when
     * the list is non-empty.
     */
    public List<Story> allStories;

    /**
     * Row contents built in onViewCreated; each list is handed to its HomeAdapter and also indexed
     * by position in its click listener, so the list and the adapter must stay in step.
     */
    public List<Story> storiesAge3To5;
    public List<Story> storiesAge6To7;
    public List<Story> storiesAge8Plus;

    /**
     * One horizontal row per age list; bindViews gives each its layout manager.
     */
    public RecyclerView recyclerAge3To5, recyclerAge6To7, recyclerAge8Plus;
    public TextView age3To5Label, age6To7Label, age8PlusLabel, logoutButton, themeTitleText, introText, shareButton, shareButton2, searchButton, searchButton2, notationButton, userEmail, userName, badgeLabel;
    public HomeAdapter adapterAge3To5, adapterAge6To7, adapterAge8Plus;
    public RecyclerView recyclerSpaceBottom;
    public NestedScrollView scrollView;

    public ImageView backImage, menuImage, searchImage, closeMenuUserButton, closeMenuNoUserButton, separatorImage, darkThemeToggle;

    /**
     * Obtained with the application context in onViewCreated and used to log the Facebook button
     * tap.
     */
    public FirebaseAnalytics analytics;
    /**
     * Mirror the three stored age choices; onViewCreated sets their initial states before
     * attaching listeners.
     */
    public Switch switchAge3To5, switchAge6To7, switchAge8Plus;
    /**
     * Opens the tapped story from storiesAge3To5. Entries accepted by isSeriesOrTale replace this
     * fragment with a SeriesFragment under the "hero" key. All others are added on top as a
     * StoryDetailFragment under the "product" key, so this fragment's view stays underneath. Both
     * transactions go on the back stack, so back returns here.
     */
    public ItemClickListener onAge3To5Click = new ItemClickListener() {
        @Override
        public void onItemClick(int position, String string) {
            // isSeriesOrTale runs outside the try, so anything it throws, such as a
            // NumberFormatException from a non-numeric field, is not caught here.
            if (isSeriesOrTale(ThemeFragment.this, storiesAge3To5, position)) {
                SeriesFragment fragment = new SeriesFragment();
                try {
                    Bundle args = new Bundle();
                    args.putParcelable("hero", storiesAge3To5.get(position));

                    // The slide is the new fragment's exit transition: when that fragment leaves,
                    // it moves out toward the right edge over 200 ms with no delay.
                    Slide slide = new Slide();
                    slide.setSlideEdge(Gravity.RIGHT);
                    slide.setStartDelay(0L);
                    slide.setDuration(200L);

                    fragment.setArguments(args);
                    fragment.setExitTransition(slide);

                    FragmentManager fragmentManager = ThemeFragment.this.getParentFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.main_frame, fragment);
                    fragmentTransaction.addToBackStack(null);
                    // commit throws IllegalStateException once the host has saved its state; it is
                    // only logged, so the tap then has no effect.
                    fragmentTransaction.commit();
                } catch (IllegalStateException e) {
                    Log.e("IllegalStateException", "ex:" + e.getMessage());
                }
            } else {

                StoryDetailFragment fragment = new StoryDetailFragment();
                try {
                    Bundle args = new Bundle();
                    args.putParcelable("product", storiesAge3To5.get(position));

                    Slide slide = new Slide();
                    slide.setSlideEdge(Gravity.RIGHT);
                    slide.setStartDelay(0L);
                    slide.setDuration(200L);

                    fragment.setArguments(args);
                    fragment.setExitTransition(slide);

                    FragmentManager fragmentManager = ThemeFragment.this.getParentFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // add rather than replace: ThemeFragment remains in the container beneath the
                    // detail view and keeps its rows and scroll position.
                    fragmentTransaction.add(R.id.main_frame, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } catch (IllegalStateException e) {
                    Log.e("IllegalStateException", "ex:" + e.getMessage());
                }
            }
        }
    };

    /**
     * Same flow as onAge3To5Click, reading from storiesAge6To7; a change to one of the three
     * listeners usually has to be copied to the other two.
     */
    public ItemClickListener onAge6To7Click = new ItemClickListener() {
        @Override
        public void onItemClick(int position, String string) {
            if (isSeriesOrTale(ThemeFragment.this, storiesAge6To7, position)) {
                SeriesFragment fragment = new SeriesFragment();
                try {
                    Bundle args = new Bundle();
                    args.putParcelable("hero", storiesAge6To7.get(position));

                    Slide slide = new Slide();
                    slide.setSlideEdge(Gravity.RIGHT);
                    slide.setStartDelay(0L);
                    slide.setDuration(200L);

                    fragment.setArguments(args);
                    fragment.setExitTransition(slide);

                    FragmentManager fragmentManager = ThemeFragment.this.getParentFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.main_frame, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } catch (IllegalStateException e) {
                    Log.e("IllegalStateException", "ex:" + e.getMessage());
                }
            } else {

                StoryDetailFragment fragment = new StoryDetailFragment();
                try {
                    Bundle args = new Bundle();
                    args.putParcelable("product", storiesAge6To7.get(position));

                    Slide slide = new Slide();
                    slide.setSlideEdge(Gravity.RIGHT);
                    slide.setStartDelay(0L);
                    slide.setDuration(200L);

                    fragment.setArguments(args);
                    fragment.setExitTransition(slide);

                    FragmentManager fragmentManager = ThemeFragment.this.getParentFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.main_frame, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } catch (IllegalStateException e) {
                    Log.e("IllegalStateException", "ex:" + e.getMessage());
                }
            }
        }
    };

    /**
     * Same flow again, over storiesAge8Plus.
     */
    public ItemClickListener onAge8PlusClick = new ItemClickListener() {
        @Override
        public void onItemClick(int position, String string) {
            if (isSeriesOrTale(ThemeFragment.this, storiesAge8Plus, position)) {
                SeriesFragment fragment = new SeriesFragment();
                try {
                    Bundle args = new Bundle();
                    args.putParcelable("hero", storiesAge8Plus.get(position));

                    Slide slide = new Slide();
                    slide.setSlideEdge(Gravity.RIGHT);
                    slide.setStartDelay(0L);
                    slide.setDuration(200L);

                    fragment.setArguments(args);
                    fragment.setExitTransition(slide);

                    FragmentManager fragmentManager = ThemeFragment.this.getParentFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.main_frame, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } catch (IllegalStateException e) {
                    Log.e("IllegalStateException", "ex:" + e.getMessage());
                }
            } else {

                StoryDetailFragment fragment = new StoryDetailFragment();
                try {
                    Bundle args = new Bundle();
                    args.putParcelable("product", storiesAge8Plus.get(position));

                    Slide slide = new Slide();
                    slide.setSlideEdge(Gravity.RIGHT);
                    slide.setStartDelay(0L);
                    slide.setDuration(200L);

                    fragment.setArguments(args);
                    fragment.setExitTransition(slide);

                    FragmentManager fragmentManager = ThemeFragment.this.getParentFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.main_frame, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } catch (IllegalStateException e) {
                    Log.e("IllegalStateException", "ex:" + e.getMessage());
                }
            }
        }
    };
    /**
     * Created in onViewCreated; the listeners and selectYoungestAgeIfNone use it directly, so they
     * rely on onViewCreated having run first.
     */
    public AppPreferences prefs;
    public ConstraintLayout fbLoginButton, loginEmailButton;
    /**
     * drawerLayout opens for logged-in users and guestDrawerLayout for everyone else; bindViews
     * locks both closed, so only menuImage opens them.
     */
    public DrawerLayout drawerLayout, guestDrawerLayout;

    /**
     * True only when the list is non-empty and the story at position meets three tests: its
     * readerName parses to a non-zero int, its duration parses to 1, and its image string contains
     * "Série" or "Conte". Example: readerName "4", duration "1" and an image containing "Série"
     * give true; readerName "0" gives false. The tests run left to right and stop at the first
     * false. A non-numeric readerName or duration makes parseInt throw NumberFormatException, and
     * a null image throws NullPointerException.
     */
    public static boolean isSeriesOrTale(ThemeFragment fragment, List<Story> stories, int position) {
        return stories.size() > 0 && stories.get(position).readerName != null && !stories.get(position).readerName.isEmpty() && Integer.parseInt(stories.get(position).readerName) != 0 &&
                stories.get(position).duration != null && (Integer.parseInt(stories.get(position).duration) == 1 || stories.get(position).duration == "1") &&
                (stories.get(position).image.contains("Série") || stories.get(position).image.contains("Conte"));
    }

    /**
     * Keeps at least one age selected: when all three stored age values are "no" (any case), it
     * checks switchAge3To5 and stores "yes" under "3_5_yrs". Example: only 8+ is on and the user
     * turns it off. The 8+ listener stores "no" and calls this method, all three values read "no",
     * and 3-5 is switched back on. Checking the switch also fires its change listener when the
     * state changes.
     */
    public static void selectYoungestAgeIfNone(ThemeFragment fragment) {
        String age3To5Status = fragment.prefs.getAge3To5Yrs();
        String age6To7Status = fragment.prefs.getAge6To7Yrs();
        String age8Status = fragment.prefs.getAge8Yrs();

        if (age3To5Status.equalsIgnoreCase("no") && age6To7Status.equalsIgnoreCase("no") && age8Status.equalsIgnoreCase("no")) {
            fragment.switchAge3To5.setChecked(true);
            fragment.prefs.editor.putString("3_5_yrs", "yes");
            fragment.prefs.editor.commit();
        }
    }

    /**
     * Android recreates fragments through a public no-argument constructor; this one only sets the
     * tagsSelected default.
     */
    public ThemeFragment() {
        tagsSelected = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated unattached because the framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.thematique_frg, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the theme and the matching mode under the keys that onViewCreated reads back, so
        // the rows can be rebuilt after recreation.
        outState.putParcelable("all_tagsItem", selectedTheme);
        outState.putBoolean("isTagsSelected", tagsSelected);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Saved state is read first, so arguments, when present, override it just below.
        if (savedInstanceState != null) {
            selectedTheme = savedInstanceState.getParcelable("all_tagsItem");
            tagsSelected = savedInstanceState.getBoolean("isTagsSelected");
        }

        Log.d("POSITION", "in theme FRAGMENT");
        try {
            // Sets the shared static queueDownload on MainActivity to "0" each time this view is
            // built.
            MainActivity.queueDownload = "0";

            // The lists are recreated on every view creation; when the view is rebuilt from the
            // back stack, the loops below would otherwise append the same stories a second time.
            matchingTags = new ArrayList<>();
            relatedTags = new ArrayList<>();
            matchingStories = new ArrayList<>();
            storiesAge3To5 = new ArrayList<>();
            storiesAge6To7 = new ArrayList<>();
            storiesAge8Plus = new ArrayList<>();

            analytics = FirebaseAnalytics.getInstance(requireActivity().getApplicationContext());
            prefs = new AppPreferences(getContext());

            // Views must be bound before the arguments block sets themeTitleText and tints
            // separatorImage.
            bindViews(view);

            // When arguments exist they must hold "theme", since its genre is read straight away;
            // the separator is then tinted with textBlue.
            Bundle args = getArguments();
            if (args != null) {
                selectedTheme = args.getParcelable("theme");
                tagsSelected = getArguments().getBoolean("isTagsSelected");
                themeTitleText.setText(selectedTheme.genre);

                ColorStateList colorStateList = ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(getContext(), R.color.textBlue));
                separatorImage.setBackgroundTintList(colorStateList);
            }

            Gson gson = new Gson();
            // Gson needs the TypeToken to keep the List<Book> element type; a null result, as when
            // nothing is stored, becomes an empty list.
            allTags = gson.fromJson(prefs.getSearch(), new TypeToken<List<Book>>(){}.getType());
            if (allTags == null) {
                allTags = new ArrayList<>();
            }
            allStories = gson.fromJson(prefs.getAllArry(), new TypeToken<List<Story>>(){}.getType());
            if (allStories == null) {
                allStories = new ArrayList<>();
            }

            if (allStories.size() > 0) {
                allStories = AppUtils.filterByAgeRange(getContext(), allStories);
            }

            // With tagsSelected true, the tag whose bookId equals the theme's is kept; otherwise
            // every tag whose language equals the theme's bookId is kept. Both comparisons ignore
            // case, and both need selectedTheme to be non-null whenever allTags has entries.
            // Example: theme bookId "12", tagsSelected false, and tags {id "30", language "12"}
            // and {id "31", language "12"} give two matching tags.
            for (int i = 0; i < allTags.size(); i++) {
                if (tagsSelected) {
                    if (selectedTheme.bookId.equalsIgnoreCase(allTags.get(i).bookId)) {
                        matchingTags.add(allTags.get(i));
                    }
                } else if (selectedTheme.bookId.equalsIgnoreCase(allTags.get(i).language)) {
                    matchingTags.add(allTags.get(i));
                }
            }

            // Collects one further level: every tag whose language equals a matching tag's bookId.
            // Continuing the example, a tag {id "40", language "30"} becomes related. Deeper
            // levels are not followed.
            for (int i = 0; i < matchingTags.size(); i++) {
                for (int j = 0; j < allTags.size(); j++) {
                    if (matchingTags.get(i).bookId.equalsIgnoreCase(allTags.get(j).language)) {
                        relatedTags.add(allTags.get(j));
                    }
                }
            }

            // A story is added once for each matching tag id in its tags list, so a story tagged
            // both "30" and "31" is added twice; removeDuplicatesByName clears such repeats below.
            // contains compares exactly, unlike the case-insensitive tag matching above.
            for (int i = 0; i < allStories.size(); i++) {
                for (int j = 0; j < matchingTags.size(); j++) {
                    ArrayList<String> tags = allStories.get(i).tags;
                    String tagString = "Tags ";

                    // Builds a tag list string that is never used
                    if (tags != null && matchingTags.get(j).bookId.equalsIgnoreCase("6078")) {
                        for (int k = 0; k < tags.size(); k++) {
                            tagString = tagString + tags.get(k) + ", ";
                        }
                    }

                    if (tags != null && tags.contains(matchingTags.get(j).bookId)) {
                        matchingStories.add(allStories.get(i));
                    }
                }
            }

            // Stories under related tags are appended to matchingStories the same way, one entry
            // per matching tag.
            for (int i = 0; i < relatedTags.size(); i++) {
                for (int j = 0; j < allStories.size(); j++) {
                    ArrayList<String> tags = allStories.get(j).tags;

                    if (tags != null && relatedTags.get(i).bookId.equalsIgnoreCase("6078")) {
                        String tagString = "Tags ";
                        for (int k = 0; k < tags.size(); k++) {
                            tagString = tagString + ", " + tags.get(k);
                        }
                    }

                    if (tags != null && tags.contains(relatedTags.get(i).bookId)) {
                        matchingStories.add(allStories.get(j));
                    }
                }


            }

            matchingStories = AppUtils.removeDuplicatesByName(matchingStories);

            // The list is copied to an array for sorting. The comparator parses readerName as an
            // int, so the order is numeric: "2", "10", "3" sort to 2, 3, 10 rather than text
            // order. A null or non-numeric readerName throws here and ends in the outer catch.
            Story[] storyArray = new Story[matchingStories.size()];
            storyArray = matchingStories.toArray(storyArray);

            Arrays.sort(storyArray, (o1, o2) -> {
                return Integer.valueOf(o1.readerName).compareTo(Integer.valueOf(o2.readerName));
            });

            // Arrays.asList wraps the sorted array in a fixed-size list; the code after this only
            // reads it.
            matchingStories = Arrays.asList(storyArray);

            // Each story is bucketed by the int in its date field. Below 6 goes to the first row,
            // 6 or 7 to the second, and 8 or more to the third; for example "5", "7" and "12" land
            // in rows one, two and three. Each row keeps the sorted order. A date that does not
            // parse is caught per story, and that story is left out of every row.
            for (int i = 0; i < matchingStories.size(); i++) {
                Story matchingStory = matchingStories.get(i);
                try {
                    if (Integer.parseInt(matchingStory.date) < 6) {
                        storiesAge3To5.add(matchingStory);
                    } else if (Integer.parseInt(matchingStory.date) > 5 && Integer.parseInt(matchingStory.date) < 8) {
                        storiesAge6To7.add(matchingStory);
                    } else if (Integer.parseInt(matchingStory.date) >= 8) {
                        storiesAge8Plus.add(matchingStory);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Bind adapters and set click listeners
            adapterAge3To5 = new HomeAdapter(storiesAge3To5, getContext(), onAge3To5Click);
            recyclerAge3To5.setAdapter(adapterAge3To5);

            adapterAge6To7 = new HomeAdapter(storiesAge6To7, getContext(), onAge6To7Click);
            recyclerAge6To7.setAdapter(adapterAge6To7);

            adapterAge8Plus = new HomeAdapter(storiesAge8Plus, getContext(), onAge8PlusClick);
            recyclerAge8Plus.setAdapter(adapterAge8Plus);

            // An empty row hides both its heading and its list; every branch sets visibility
            // explicitly rather than relying on the layout default.
            if (storiesAge3To5.size() == 0) {
                age3To5Label.setVisibility(View.GONE);
                recyclerAge3To5.setVisibility(View.GONE);
            } else {
                age3To5Label.setVisibility(View.VISIBLE);
                recyclerAge3To5.setVisibility(View.VISIBLE);
            }

            if (storiesAge6To7.size() == 0) {
                age6To7Label.setVisibility(View.GONE);
                recyclerAge6To7.setVisibility(View.GONE);
            } else {
                age6To7Label.setVisibility(View.VISIBLE);
                recyclerAge6To7.setVisibility(View.VISIBLE);
            }

            if (storiesAge8Plus.size() == 0) {
                age8PlusLabel.setVisibility(View.GONE);
                recyclerAge8Plus.setVisibility(View.GONE);
            } else {
                age8PlusLabel.setVisibility(View.VISIBLE);
                recyclerAge8Plus.setVisibility(View.VISIBLE);
            }

            recyclerSpaceBottom.setVisibility(View.VISIBLE);
            backImage.setOnClickListener(new BackPressClickListener(this));
        } catch (Exception e) {
            // Any failure while building the rows is logged with its stack trace under the Volley
            // log tag and then rethrown, so view setup still stops at that point.
            Log.e(VolleyLog.TAG, "onViewCreatedThemeFragment", e);
            throw e;
        }

        // These lines come after the try block, so they are skipped when it rethrows.
        userName.setText(prefs.getUserName());
        userEmail.setText(prefs.getUserEmail());

        // The drawer badge text follows the stored subscription flag at view creation.
        if (prefs.getSubscription()) {
            badgeLabel.setText("vous êtes premium !");
        } else {
            badgeLabel.setText("vous êtes invité(e)!");
        }


        // The login flag is read at tap time, so a logout takes effect on the next tap without
        // rebuilding the view.
        menuImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(prefs.getLogin()) {
                    // Logged-in users get drawerLayout and
                    // everyone else gets guestDrawerLayout.
                    drawerLayout.openDrawer(Gravity.END);
                } else {
                    guestDrawerLayout.openDrawer(Gravity.END);
                }
            }
        });

        // The header search icon replaces this fragment with SearchFragment on the back stack; an
        // IllegalStateException from a commit after state save is ignored, so the tap then does
        // nothing.
        searchImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SearchFragment fragment = new SearchFragment();
                try {
                    FragmentManager fragmentManager = ThemeFragment.this.getParentFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.main_frame, fragment);

                    fragmentTransaction.addToBackStack(null);

                    fragmentTransaction.commit();
                } catch (IllegalStateException unused) {
                }
            }
        });

        // Same navigation from inside the logged-in drawer; the drawer is closed afterwards even
        // when the commit failed.
        searchButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SearchFragment fragment = new SearchFragment();
                try {
                    FragmentManager fragmentManager = ThemeFragment.this.getParentFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.main_frame, fragment);

                    fragmentTransaction.addToBackStack(null);

                    fragmentTransaction.commit();
                } catch (IllegalStateException unused) {
                }
                drawerLayout.closeDrawer(Gravity.END);
            }
        });

        // Shares a plain-text promotion through the system chooser, with the store address placed
        // at the end of the text.
        shareButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Lune Bavarde\n");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Comme moi, grâce à Lune Bavarde, partagez un moment de complicité avec votre enfant," +
                        " développez son imaginaire, améliorez ses fonctions cognitives, et gardez-le éloigné des écrans. Plus de 500 histoires inédites de 3 à 12 ans, dont 6 offertes." +
                        "\n\n Télécharger l'application sur https://play.google.com/store/apps/details?id=com.example.lunebavarde&hl=fr");
                startActivity(Intent.createChooser(shareIntent, "Partager l'application via"));
            }
        });

        // Same share, but the store address goes in the subject and the text carries only the
        // promotion.
        shareButton2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent shareIntent2 = new Intent(Intent.ACTION_SEND);
                shareIntent2.setType("text/plain");
                shareIntent2.putExtra(Intent.EXTRA_SUBJECT, "https://play.google.com/store/apps/details?id=com.example.lunebavarde&hl=fr");
                shareIntent2.putExtra(Intent.EXTRA_TEXT, "Comme moi, grâce à Lune Bavarde, partagez un moment de complicité avec votre enfant," +
                        " développez son imaginaire, améliorez ses fonctions cognitives, et gardez-le éloigné des écrans. Plus de 500 histoires inédites de 3 à 12 ans, dont 6 offertes.");
                startActivity(Intent.createChooser(shareIntent2, "Partager l'application via"));
            }
        });

        // Second search entry in the logged-in drawer, behaving like searchButton.
        searchButton2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SearchFragment fragment = new SearchFragment();
                try {
                    FragmentManager fragmentManager = ThemeFragment.this.getParentFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.main_frame, fragment);

                    fragmentTransaction.addToBackStack(null);

                    fragmentTransaction.commit();
                } catch (IllegalStateException unused) {
                }
                drawerLayout.closeDrawer(Gravity.END);
            }
        });

        // Opens RatingFragment in place of this fragment on the back stack, then closes the
        // logged-in drawer.
        notationButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                RatingFragment fragment = new RatingFragment();
                try {
                    FragmentManager fragmentManager = ThemeFragment.this.getParentFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.main_frame, fragment);
                    fragmentTransaction.addToBackStack(null);

                    fragmentTransaction.commit();
                } catch (IllegalStateException unused) {
                }
                drawerLayout.closeDrawer(Gravity.END);
            }
        });

        // Clears the stored login and subscription flags and closes the drawer; because of this,
        // the next menu tap opens the guest drawer.
        logoutButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.END);
                prefs.setLogin(false);
                prefs.setSubscription(false);
            }
        });

        // Closing either menu re-enables fbLoginButton, which its own click handler disables.
        closeMenuNoUserButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                fbLoginButton.setEnabled(true);
                fbLoginButton.setClickable(true);
                guestDrawerLayout.closeDrawer(Gravity.END);
            }
        });

        closeMenuUserButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                fbLoginButton.setEnabled(true);
                fbLoginButton.setClickable(true);
                drawerLayout.closeDrawer(Gravity.END);
            }
        });

        // Starts LoginActivity and finishes the host activity, so back from the login screen does
        // not return to it.
        loginEmailButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent loginIntent = new Intent(requireActivity(), LoginActivity.class);
                startActivity(loginIntent);
                requireActivity().finish();
            }
        });

        // Disables itself first so repeated taps cannot start a second login; only the close-menu
        // buttons enable it again, and that includes the offline case.
        fbLoginButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                fbLoginButton.setEnabled(false);
                fbLoginButton.setClickable(false);
                Bundle params = new Bundle();
                analytics.logEvent("LoginFacebookButtonClick", params);
                // Without a network it shows an error message and makes no login attempt.
                if (!StoryApplication.isNetworkAvailable(requireActivity().getApplicationContext())) {
                    StoryApplication.showMessage(getContext(), getString(R.string.error), getString(R.string.network_error));

                } else {
                    // LoginManager.logOut clears any current Facebook session before the new
                    // login, which is started from this fragment and asks only for the "email"
                    // permission.
                    startFacebookLogin();

                    LoginManager.getInstance().logOut();

                    List<String> permissionNeeds = Arrays.asList("email");

                    LoginManager.getInstance().logInWithReadPermissions(ThemeFragment.this, permissionNeeds);
                }

                // The guest drawer is closed whether or not a login was started.
                guestDrawerLayout.closeDrawer(Gravity.END);
            }
        });

        // The switches are set from stored values before their listeners are attached below. In
        // the other order, these setChecked calls would write the values back and run
        // selectYoungestAgeIfNone during setup.
        if (prefs.getAge3To5Yrs().equalsIgnoreCase("yes")) {
            switchAge3To5.setChecked(true);
        } else {
            switchAge3To5.setChecked(false);
        }

        if (prefs.getAge6To7Yrs().equalsIgnoreCase("yes")) {
            switchAge6To7.setChecked(true);
        } else {
            switchAge6To7.setChecked(false);
        }

        if (prefs.getAge8Yrs().equalsIgnoreCase("yes")) {
            switchAge8Plus.setChecked(true);
        } else {
            switchAge8Plus.setChecked(false);
        }

        // Each age switch stores "yes" or "no" under its own key and then calls
        // selectYoungestAgeIfNone to keep at least one age on.
        switchAge8Plus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.editor.putString("8_yrs", "yes");
                    prefs.editor.commit();
                } else {
                    prefs.editor.putString("8_yrs", "no");
                    prefs.editor.commit();
                }

                selectYoungestAgeIfNone(ThemeFragment.this);
            }
        });

        switchAge6To7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.editor.putString("6_7_yrs", "yes");
                    prefs.editor.commit();
                } else {
                    prefs.editor.putString("6_7_yrs", "no");
                    prefs.editor.commit();
                }

                selectYoungestAgeIfNone(ThemeFragment.this);
            }
        });

        // The 3-5 switch also runs the check, so turning it off while the other two are off
        // switches it straight back on.
        switchAge3To5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.editor.putString("3_5_yrs", "yes");
                    prefs.editor.commit();
                } else {
                    prefs.editor.putString("3_5_yrs", "no");
                    prefs.editor.commit();
                }
                selectYoungestAgeIfNone(ThemeFragment.this);
            }
        });

        // Flips the stored theme flag and restyles from the new value. True gives the home_bg
        // background with white labels and intro text; false gives home_white_bg with gray labels
        // and black intro text. The style is applied only on tap, since building the view does not
        // read this flag.
        darkThemeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.setTheme(!prefs.getTheme());
                if (prefs.getTheme()) {
                    ColorStateList colorStateList = ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(ThemeFragment.this.getContext(), R.color.darkBg));

                    scrollView.setBackground(getResources().getDrawable(R.drawable.home_bg));
                    age3To5Label.setTextColor(Color.parseColor("#FFFFFF"));
                    age6To7Label.setTextColor(Color.parseColor("#FFFFFF"));
                    age8PlusLabel.setTextColor(Color.parseColor("#FFFFFF"));
                    introText.setTextColor(Color.parseColor("#FFFFFF"));
                } else {
                    ColorStateList colorStateList = ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(ThemeFragment.this.getContext(), R.color.textBlue));
                    scrollView.setBackground(getResources().getDrawable(R.drawable.home_white_bg));

                    age3To5Label.setTextColor(Color.parseColor("#525252"));
                    age6To7Label.setTextColor(Color.parseColor("#525252"));
                    age8PlusLabel.setTextColor(Color.parseColor("#525252"));
                    introText.setTextColor(Color.parseColor("#000000"));
                }
            }
        });



        // On the scroll area, a right swipe acts as the back action and a left swipe does nothing.
        scrollView.setOnTouchListener(new SwipeTouchListener(getContext()) {
            @Override
            public void onSwipeLeft() {
            }

            @Override
            public void onSwipeRight() {
                requireActivity().onBackPressed();
            }
        });
    }

    /**
     * Must name the same layout that onCreateView inflates; the two need to change together.
     */
    @Override
    public int getLayoutResId() {
        return R.layout.thematique_frg;
    }

    /**
     * Every view field used by the listeners and row code is assigned here, so it has to run
     * before them. Both drawers are locked closed so they cannot be swiped open, and all four
     * recyclers get horizontal linear layouts.
     */
    public final void bindViews(View view) {
        darkThemeToggle = view.findViewById(R.id.darkThemeToggle);
        scrollView = view.findViewById(R.id.nestedScrollView);
        closeMenuUserButton = view.findViewById(R.id.closeMenuBtnUser);
        closeMenuNoUserButton = view.findViewById(R.id.closeMenuBtnNoUser);
        searchImage = view.findViewById(R.id.searchImageView);
        shareButton = view.findViewById(R.id.share_btn);
        searchButton = view.findViewById(R.id.search_btn);
        shareButton2 = view.findViewById(R.id.share_btn2);
        notationButton = view.findViewById(R.id.notationBtn);
        searchButton2 = view.findViewById(R.id.search_btn2);
        logoutButton = view.findViewById(R.id.logout);

        guestDrawerLayout = view.findViewById(R.id.drawerLayout2);
        guestDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        switchAge8Plus = view.findViewById(R.id.switch3);
        switchAge6To7 = view.findViewById(R.id.switch2);
        switchAge3To5 = view.findViewById(R.id.switch1);
        fbLoginButton = view.findViewById(R.id.fbLoginBtn);
        loginEmailButton = view.findViewById(R.id.loginEmailBtn);
        userEmail = view.findViewById(R.id.user_email);
        userName = view.findViewById(R.id.user_name);
        badgeLabel = view.findViewById(R.id.badgeLabel);

        drawerLayout = view.findViewById(R.id.drawerLayout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        recyclerAge3To5 = view.findViewById(R.id.recyclerView_3_5);
        separatorImage = view.findViewById(R.id.img_sep_cortin);
        introText = view.findViewById(R.id.textView4);
        age8PlusLabel = view.findViewById(R.id.textView_8_plus);
        age6To7Label = view.findViewById(R.id.textView_6_7);
        backImage = view.findViewById(R.id.backImageView);
        menuImage = view.findViewById(R.id.menuImageView);
        themeTitleText = view.findViewById(R.id.tv_episodename);
        age3To5Label = view.findViewById(R.id.textView_3_5);
        recyclerAge6To7 = view.findViewById(R.id.recyclerView_6_7);
        recyclerAge8Plus = view.findViewById(R.id.recyclerView_8_plus);
        recyclerSpaceBottom = view.findViewById(R.id.recyclerView_space_bottom);

        recyclerAge3To5.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerAge6To7.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerAge8Plus.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerSpaceBottom.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

}
