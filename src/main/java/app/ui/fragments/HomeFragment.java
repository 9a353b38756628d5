/*
 * Builds and refreshes a story app's home screen: it binds one layout's views, fills horizontal
 * lists from static MainActivity lists and JSON kept in AppPreferences, and narrows most of them
 * with AppUtils.filterByAgeRange. onCreateView only binds views; onViewCreated creates appPrefs
 * and the loading HUD, runs reloadData, attaches every listener, then calls reloadHomeSections.
 * Both rebuilds start from clearLists and keep a fixed order, because loadEpisodes writes the
 * "continuerecouteArry" pref and fills listenAgainList before the continue and listen-again
 * sections read them. Age switches, the theme toggle, logout and onMessage rerun parts of this,
 * and most item clicks go through isSerieOrConte to pick the fragment to open.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Slide;
import androidx.transition.Transition;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvavia.app.R;
import com.welvavia.app.ui.activities.LoginActivity;
import com.welvavia.app.ui.activities.MainActivity;
import com.welvavia.app.ui.activities.SignupActivity;
import com.welvavia.app.ui.fragments.SubscriptionNewFragment;
import com.welvavia.app.utils.StoryApplication;

import app.auth.RegistrationFragment;
import app.callback.MessageListener;
import app.callback.ItemClickListener;
import app.content.StartupActivity;
import app.model.Book;
import app.model.Hero;
import app.model.Story;
import app.prefs.AppPreferences;
import app.prefs.AppUtils;
import app.ui.adapter.CardItemAdapter;
import app.ui.adapter.HeroAdapter;
import app.ui.adapter.HomeAdapter;
import app.ui.adapter.SeriesAdapter;
import app.ui.adapter.StoryAdapter;
import app.ui.adapter.ThreeItemAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends RegistrationFragment and receives app messages through onMessage. The list and view
 * fields are public and mutable. The rebuild methods replace list fields with new instances
 * instead of mutating them, and each click listener reads its list field at click time, so a
 * listener always indexes whatever list was last assigned to that field.
 */
public class HomeFragment extends RegistrationFragment implements MessageListener {

    /**
     * Static, so it is shared by every HomeFragment instance. loadProgress replaces it with a new
     * list on each call and fills it with the stored stories whose slug appears in the
     * "progression_user" array.
     */
    public static ArrayList<Story> completedStories;
    /**
     * Second subscribe button; its click handler matches btnSubscribe's except that it tracks a
     * different Adjust event token.
     */
    public Button btnSubscribe2;
    public ConstraintLayout layoutPremiumWhy;
    /**
     * The three Bis switches are twins of switchAge3To5, switchAge6To7 and switchAge8Plus: each
     * pair is set from the same pref in onViewCreated, and both members of a pair write the same
     * key ("3_5_yrs", "6_7_yrs" or "8_yrs").
     */
    public Switch switchAge3To5Bis;
    public Switch switchAge6To7Bis;
    public Switch switchAge8PlusBis;

    // Falls back to the 3-5 age group when no age group is selected.
    public static void ensureDefaultAgeSelection(HomeFragment self) {
        final String age3To5Status  = self.appPrefs.getAge3To5Yrs();
        final String age6To7Status = self.appPrefs.getAge6To7Yrs();
        final String age8Status = self.appPrefs.getAge8Yrs();
        // All three age prefs must read "no", ignoring case, for the fallback to run; a single
        // "yes" leaves everything as is. Example: with 3-5 and 6-7 already "no", unchecking 8+
        // stores "no" under "8_yrs", so this branch turns 3-5 back on.
        if (age3To5Status.equalsIgnoreCase("no") && age6To7Status.equalsIgnoreCase("no") && age8Status.equalsIgnoreCase("no")) {
            // setChecked fires a switch's OnCheckedChangeListener when its state changes, so if
            // these switches were unchecked, each call also runs that switch's listener, which
            // stores "yes" and posts its own reloadHomeSections. A single toggle that ends here
            // can therefore queue up to three reloads.
            self.switchAge3To5.setChecked(true);
            self.switchAge3To5Bis.setChecked(true);
            AppPreferences prefs = self.appPrefs;
            // The key is written straight through the shared editor, and commit writes
            // synchronously, so any later read of "3_5_yrs" already sees "yes".
            prefs.editor.putString("3_5_yrs", "yes");
            prefs.editor.commit();
        }
    }

    /**
     * Narrows newList by age, then orders it by thumb read as an integer, largest first. Each
     * thumb must parse with Integer.parseInt; a null or non-numeric thumb throws
     * NumberFormatException out of the sort. Example: thumbs "3", "10", "7" end as 10, 7, 3,
     * whereas a string comparison would put "7" ahead of "10".
     */
    public final void sortNewList() {
        // The filter is skipped for an empty list, and sorting an empty list does nothing, so an
        // empty newList passes through unchanged.
        if (newList.size() > 0) {
            newList = AppUtils.filterByAgeRange(StoryApplication.appContext, newList);
        }
        Collections.sort(newList, new Comparator<Story>() {
            @Override
            public int compare(Story a, Story b) {
                Integer x1 = Integer.parseInt(a.thumb);
                Integer x2 = Integer.parseInt(b.thumb);
                // Comparing x2 to x1 instead of x1 to x2 reverses natural order, which gives the
                // descending result.
                return x2.compareTo(x1);
            }
        });
    }

    // Pads the placeholder list up to three entries.
    public final void fillPlaceholders() {
        // Each pass adds one item only while fewer than three exist, and the new item's slug is
        // the loop index, not its position in the list. Example: starting with one item, i=0 adds
        // slug "0" and i=1 adds slug "1", reaching three, so i=2 adds nothing. defaultItems is
        // final and clearLists leaves it alone, so any later call finds three items and adds none.
        for (int i = 0; i < 3; i++) {
            if (defaultItems.size() < 3) {
                Story item = new Story();
                item.slug = String.valueOf(i);
                defaultItems.add(item);
            }
        }
    }

    /**
     * When billingClient.isReady() returns false, a new client is built with this fragment's context and
     * the activity as listener. The purchase then starts only from the callback whose response code
     * equals 0.
     */
    public final void startBillingFlow() {
        // MainActivity owns the BillingClient: this method only reads and replaces
        // MainActivity.billingClient, and in both branches the purchase itself is run by
        // MainActivity.startSubscriptionPurchase.
        if (((MainActivity) requireActivity()).billingClient.isReady()) {
            ((MainActivity) requireActivity()).startSubscriptionPurchase();
        } else {
            MainActivity activity = (MainActivity) requireActivity();
            Context context = getContext();
            MainActivity purchasesListener = (MainActivity) requireActivity();
            // Checked before the builder call, so a missing context stops here with an
            // IllegalArgumentException before any client is built.
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            // MainActivity is set as the PurchasesUpdatedListener, so purchase results go to the
            // activity and not to this fragment. Storing the new client on the activity means the
            // next isReady check in this method sees this connection.
            activity.billingClient = BillingClient.newBuilder(context).setListener(purchasesListener).enablePendingPurchases().build();
            ((MainActivity) requireActivity()).billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    // 0 is the Play Billing Library's OK response code; any other setup result
                    // ends here with no purchase and no message to the user.
                    if (result.getResponseCode() == 0) {
                        ((MainActivity) requireActivity()).startSubscriptionPurchase();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {}
            });
        }
    }

    /**
     * Decides whether an entry opens as a series. It is true only for a non-empty list whose entry
     * at position has a readerName that parses to a non-zero int, a duration that parses to 1, and
     * an image string containing "Série" or "Conte". Example: readerName "4", duration "1" and an
     * image containing "Conte" give true; readerName "0" gives false, so the caller opens
     * StoryDetailFragment.
     */
    public static boolean isSerieOrConte(HomeFragment self, List items, int position) {
        // The && chain short-circuits left to right, so the size check guards get on an empty list
        // and the null and empty checks guard parseInt. A non-numeric readerName or duration still
        // throws NumberFormatException, and a position past the end of a non-empty list throws
        // IndexOutOfBoundsException.
        return items.size() > 0 && ((Story) items.get(position)).readerName != null && !((Story) items.get(position)).readerName.isEmpty() && !(Integer.parseInt(((Story) items.get(position)).readerName) == 0) && ((Story) items.get(position)).duration != null && (Integer.parseInt(((Story) items.get(position)).duration) == 1 || ((Story) items.get(position)).duration == "1") && (((Story) items.get(position)).image.contains("Série") || ((Story) items.get(position)).image.contains("Conte"));
    }

    /**
     * Rebuilds every section after an age switch and once at the end of onViewCreated. Unlike
     * reloadData it leaves the badge and premium banner alone, sorts series by thumb without age
     * filtering, and sets the random-theme row's visibility. It ends by dismissing the HUD that
     * the age switches show before posting it.
     */
    public void reloadHomeSections() {
        // StartupActivity is created with new, not launched, and is used only to call
        // getSortedSeries.
        StartupActivity startupActivity = new StartupActivity();
        clearLists();
        // selectionStories aliases MainActivity.selectionStories. selectionList stays the empty list from
        // clearLists when that list is empty.
        selectionStories = MainActivity.selectionStories;
        if (selectionStories.size() > 0) {
            selectionList = AppUtils.filterByAgeRange(getContext(), selectionStories);
        }
        // The adapter is built even when selectionList is empty and the row is made visible
        // regardless, so an empty selection shows an empty row.
        selectionAdapter = new SeriesAdapter(selectionList, getContext(), selectionClickListener);
        recyclerSelection.setAdapter(selectionAdapter);
        recyclerSelection.setVisibility(View.VISIBLE);
        // loadHighlight runs before the other sections; it sets highlightStory, which imgPlay's
        // click handler reads.
        loadHighlight();
        // The HashSet drops entries it treats as equal. Its iteration order is unspecified, so
        // sortNewList restores a stable order by thumb.
        HashSet hashSet = new HashSet(MainActivity.newStories);
        newList = new ArrayList(hashSet);
        sortNewList();
        // A new adapter is set rather than notifying the old one, because newList is a new list
        // instance after clearLists and the HashSet copy.
        homeAdapter = new HomeAdapter(newList, getContext(), newClickListener);
        recyclerNew.setAdapter(homeAdapter);
        // Makes sure defaultItems holds three placeholders before refreshDownloads may show them
        // to non-subscribers.
        fillPlaceholders();
        // characterList aliases MainActivity.heroes and gets no age filter, so the character row
        // shows that whole list.
        characterList = MainActivity.heroes;
        characterAdapter = new HeroAdapter(characterList, getContext(), characterClickListener);
        recyclerCharacters.setAdapter(characterAdapter);
        seriesList = startupActivity.getSortedSeries();
        // When getSortedSeries returns nothing, recyclerSeries keeps whichever adapter an earlier
        // rebuild set.
        if (seriesList.size() > 0) {
            // Same descending thumb order as sortNewList; each thumb must parse as an int here
            // too.
            Collections.sort(seriesList, new Comparator<Story>() {
                @Override
                public int compare(Story a, Story b) {
                    Integer x1 = Integer.parseInt(a.thumb);
                    Integer x2 = Integer.parseInt(b.thumb);
                    return x2.compareTo(x1);
                }
            });
            seriesAdapter = new StoryAdapter(seriesList, getContext(), seriesClickListener);
            recyclerSeries.setAdapter(seriesAdapter);
        }
        // The order matters: loadEpisodes writes the "continuerecouteArry" pref and fills
        // listenAgainList, refreshContinueSection then reads that pref, refreshListenAgainSection
        // filters the list, and loadProgress rebuilds favorites.
        loadEpisodes();
        refreshContinueSection();
        refreshListenAgainSection();
        loadProgress();
        // tvContinueListening and tvContinueLabel are bound to the same view id, so this repeats
        // the rule refreshContinueSection already applied: the section shows only for a subscriber
        // with at least one continue entry.
        if (continueList.size() == 0) {
            tvContinueListening.setVisibility(View.GONE);
            recyclerContinue.setVisibility(View.GONE);
        } else {
            if (!appPrefs.getSubscription()) {
                tvContinueListening.setVisibility(View.GONE);
                recyclerContinue.setVisibility(View.GONE);
            } else {
                tvContinueListening.setVisibility(View.VISIBLE);
                recyclerContinue.setVisibility(View.VISIBLE);
            }
        }

        // readList first points at MainActivity.storiesToRead; the filtered result replaces the
        // reference only when that list is non-empty.
        readList = MainActivity.storiesToRead;
        if (readList.size() > 0) {
            readList = AppUtils.filterByAgeRange(getContext(), readList);
        }
        readAdapter = new HomeAdapter(readList, getContext(), readClickListener);
        recyclerReadStory.setAdapter(readAdapter);
        // An empty list hides both label and row with GONE, so the section takes no space.
        if (readList.size() > 0) {
            tvReadLabel.setVisibility(View.VISIBLE);
            recyclerReadStory.setVisibility(View.VISIBLE);
        } else {
            tvReadLabel.setVisibility(View.GONE);
            recyclerReadStory.setVisibility(View.GONE);
        }

        // refreshDownloads runs after loadProgress, so it re-sorts the favorites that loadProgress
        // just built, and it reads the subscription flag to choose between downloads and
        // placeholders.
        refreshDownloads();

        // The section title comes from a stored string and is set even when the section ends up
        // hidden.
        tvRandomTheme.setText(appPrefs.getRandomTitleThemaArry());

        themeList = MainActivity.randomThemeStories;
        // filterThemeList narrows themeList, not readList, by age range.
        filterThemeList();

        // Theme categories are Book objects and are narrowed by MainActivity.filterBooks rather
        // than by the age filter used for stories.
        themeCategoryList = MainActivity.themes;
        themeCategoryList = MainActivity.filterBooks(themeCategoryList);
        // readAdapter is reused for the random-theme row, so from here on it holds the theme
        // adapter, not the one set on recyclerReadStory.
        readAdapter = new HomeAdapter(themeList, getContext(), themeClickListener);
        recyclerRandomTheme.setAdapter(readAdapter);
        if (themeList.size() > 0) {
            tvRandomTheme.setVisibility(View.VISIBLE);
            recyclerRandomTheme.setVisibility(View.VISIBLE);
        } else {
            tvRandomTheme.setVisibility(View.GONE);
            recyclerRandomTheme.setVisibility(View.GONE);
        }
        // ThreeItemAdapter gets the filtered categories; themeCategoryClickListener indexes the
        // same themeCategoryList field.
        threeItemAdapter = new ThreeItemAdapter(themeCategoryList, getContext(), themeCategoryClickListener);
        recyclerThemeFeatured.setAdapter(threeItemAdapter);

        Gson gson = new Gson();
        // Gson returns null for an empty or missing JSON string, so the fallback keeps
        // allStories non-null for the size check.
        allStories = gson.fromJson(appPrefs.getAllArry(), new TypeToken<List<Story>>() {}.getType());
        if (allStories == null) {
            allStories = new ArrayList<>();
        }

        if (allStories.size() > 0) {
            allStories = AppUtils.filterByAgeRange(getContext(), allStories);
        }

        // Closes the HUD shown by the age switches or by onViewCreated; AppUtils.loadingController
        // must already have been created in onViewCreated when this runs.
        AppUtils.loadingController.dismissHud();
        AppUtils.dismissProgressDialog();
    }

    /**
     * Both drawers are locked closed in onCreateView, so they open only through imgMenu's
     * openDrawer calls and never by swiping.
     */
    public DrawerLayout drawerMain;
    public DrawerLayout drawerGuest;

    public Button btnOverlayClose;
    /**
     * drawerOverlay stays visible until btnOverlayClose stores "overlayHome" as true; from then on
     * onViewCreated hides it at every start.
     */
    public DrawerLayout drawerOverlay;

    /**
     * Null until onViewCreated assigns it; updatePremiumBanner checks for that, while the other
     * methods here expect it to be set.
     */
    public AppPreferences appPrefs;
    public ImageView imgHeader;


    public TextView tvEpisodeCount;
    public TextView tvAgeBadge;
    public TextView tvEpisodeName;

    public ConstraintLayout layoutFbLogin;
    public ConstraintLayout layoutEmailLogin;
    public Switch switchAge3To5;
    public Switch switchAge6To7;
    public Switch switchAge8Plus;

    public TextView tvBadge;

    public RecyclerView recyclerSelection;
    public RecyclerView recyclerNew;
    public RecyclerView recyclerCharacters;
    public RecyclerView recyclerSeries;
    public RecyclerView recyclerListenAgain;
    public RecyclerView recyclerFavorites;

    public TextView btnLogout;
    public FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set by loadHighlight from the first age-filtered highlight and read by imgPlay's click
     * handler, which does nothing while it is null.
     */
    public Story highlightStory;
    public SeriesAdapter selectionAdapter;
    public HomeAdapter homeAdapter;
    public HeroAdapter characterAdapter;
    public StoryAdapter seriesAdapter;
    public CardItemAdapter downloadAdapter;
    public ThreeItemAdapter threeItemAdapter;
    public HomeAdapter readAdapter;
    public TextView tvContinueLabel;
    public TextView tvListenAgainLabel;
    public TextView tvRandomTheme;
    public TextView tvContinueListening;
    public TextView tvReadLabel;
    public TextView tvFavoritesLabel;
    public RecyclerView recyclerContinue;
    public RecyclerView recyclerRandomTheme;
    public RecyclerView recyclerThemeFeatured;

    /**
     * Set from the "is_subscription_purchase_no_account" argument in onViewCreated; when true, the
     * billing flow starts near the end of onViewCreated without a tap.
     */
    public Boolean isSubscriptionPurchase = Boolean.FALSE;
    public ImageView imgPlay;
    public ImageView imgSearch;
    public TextView tvDownloaded;
    public RecyclerView recyclerReadStory;
    public TextView tvNouveaute;
    public TextView btnShare;
    public TextView btnShare2;
    public TextView btnSearch;
    public TextView btnSearch2;
    public TextView tvUserEmail;
    public TextView tvUserName;
    public ConstraintLayout layoutPremium;
    public ConstraintLayout layoutContent;
    public Button btnSubscribe;
    public ImageView btnCloseNoUser;
    public ImageView btnCloseUser;
    public TextView btnRating;
    public ImageView imgDarkTheme;
    public ImageView imgMenu;
    public TextView tvSubscribeText;
    public NestedScrollView scrollView;
    public RecyclerView recyclerDownload;
    public TextView tvSelectionLabel;

    public TextView tvCharactersLabel;

    public TextView tvFeaturedThemesLabel;


    public List<Story> allItems = new ArrayList<>();
    public List<Story> newList = new ArrayList<>();
    public List<Hero> characterList = new ArrayList<>();
    public List<Story> seriesList = new ArrayList<>();

    public List<Story> highlightList = new ArrayList<>();
    public List<Story> selectionStories = new ArrayList<>();
    public List<Story> selectionList = new ArrayList<>();

    public List<Story> continueList = new ArrayList<>();
    public List<Story> favoritesList = new ArrayList<>();
    /**
     * Placeholder items for the non-subscriber download row; final and never cleared, so
     * fillPlaceholders keeps it at three entries.
     */
    public final List<Story> defaultItems = new ArrayList<>();
    public List<Story> downloadList = new ArrayList<>();
    public List<Story> readList = new ArrayList<>();
    public List<Story> themeList = new ArrayList<>();
    public List<Story> playedList = new ArrayList<>();
    public List<Story> listenAgainList = new ArrayList<>();
    public List<Book> themeCategoryList = new ArrayList<>();
    public List<Story> allStories = new ArrayList<>();

    public List<Story> unusedList = new ArrayList<>();

    /**
     * Raw list parsed from the "progression_user" pref in loadProgress; its entries are compared
     * with story slugs through toString and Integer.parseInt.
     */
    public ArrayList progressList = new ArrayList<>();

    /**
     * Only inflates and binds views: no data is loaded and appPrefs is still null here, so nothing
     * that reads prefs may run before onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        final int layResId = R.layout.home_frg;
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final View view = inflater.inflate(layResId, container, false);

        this.tvSubscribeText = view.findViewById(R.id.textView1222);
        this.btnSubscribe = view.findViewById(R.id.buttonn);
        this.btnSubscribe2 = view.findViewById(R.id.buttonn1);
        this.layoutPremium = view.findViewById(R.id.constraintLayout_premium);

        this.layoutPremiumWhy = view.findViewById(R.id.constraintLayout_premium_why);
        this.drawerOverlay = view.findViewById(R.id.drawerLayout_overlay);

        this.btnOverlayClose = view.findViewById(R.id.button_overlay_clos);

        this.btnCloseUser = view.findViewById(R.id.closeMenuBtnUser);
        this.btnCloseNoUser = view.findViewById(R.id.closeMenuBtnNoUser);
        this.imgSearch = view.findViewById(R.id.searchImageView);
        this.btnShare = view.findViewById(R.id.share_btn);
        this.btnShare2 = view.findViewById(R.id.share_btn2);
        this.btnSearch = view.findViewById(R.id.search_btn);
        this.btnSearch2 = view.findViewById(R.id.search_btn2);
        this.btnRating = view.findViewById(R.id.notationBtn);
        this.btnLogout = view.findViewById(R.id.logout);
        this.drawerMain = view.findViewById(R.id.drawerLayout);
        // LOCK_MODE_LOCKED_CLOSED blocks the swipe gesture, but openDrawer still opens the drawer
        // from code.
        this.drawerMain.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


        this.drawerGuest = view.findViewById(R.id.drawerLayout2);
        this.drawerGuest.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        this.layoutFbLogin = view.findViewById(R.id.fbLoginBtn);
        this.layoutEmailLogin = view.findViewById(R.id.loginEmailBtn);
        this.tvUserEmail = view.findViewById(R.id.user_email);
        this.tvUserName = view.findViewById(R.id.user_name);

        this.tvBadge = view.findViewById(R.id.badgeLabel);

        this.switchAge8Plus = view.findViewById(R.id.switch3);
        this.switchAge6To7 = view.findViewById(R.id.switch2);
        this.switchAge3To5 = view.findViewById(R.id.switch1);

        this.switchAge8PlusBis = view.findViewById(R.id.switch3bis);
        this.switchAge6To7Bis = view.findViewById(R.id.switch2bis);
        this.switchAge3To5Bis = view.findViewById(R.id.switch1bis);

        this.imgMenu = view.findViewById(R.id.menuImageView);

        this.scrollView = view.findViewById(R.id.nestedScrollView);
        this.layoutContent = view.findViewById(R.id.constraintLayout4);
        this.tvSelectionLabel = view.findViewById(R.id.textView4);
        this.tvNouveaute = view.findViewById(R.id.nouveaute);
        this.tvDownloaded = view.findViewById(R.id.histoire_telecharge_txt);
        this.tvCharactersLabel = view.findViewById(R.id.textView10);
        this.tvContinueLabel = view.findViewById(R.id.continuer_ecoute);
        this.tvListenAgainLabel = view.findViewById(R.id.histoire_ecouter_a_nouveau);
        this.tvReadLabel = view.findViewById(R.id.histoire_a_lire);
        this.tvFeaturedThemesLabel = view.findViewById(R.id.textView17);
        this.imgDarkTheme = view.findViewById(R.id.darkThemeToggle);
        // A starting icon only; applyTheme in onViewCreated replaces it according to the stored
        // theme.
        this.imgDarkTheme.setBackgroundResource(R.drawable.ic_wb_sunny_black_24dp);
        this.imgHeader = view.findViewById(R.id.header_image);
        this.imgPlay = view.findViewById(R.id.img_play);
        this.tvEpisodeCount = view.findViewById(R.id.tv_episode);
        this.tvAgeBadge = view.findViewById(R.id.img_multiitems);
        this.tvEpisodeName = view.findViewById(R.id.tv_episodename);
        // Same id as tvContinueLabel, so both fields hold the same view and whichever visibility
        // is set last wins.
        this.tvContinueListening = view.findViewById(R.id.continuer_ecoute);
        this.tvRandomTheme = view.findViewById(R.id.random_thematique);
        this.tvFavoritesLabel = view.findViewById(R.id.histoire_favoris);
        // tvUnlockText is declared further down the class, next to recyclerBottomSpace.
        this.tvUnlockText = view.findViewById(R.id.textView122);

         // Sections grids
        recyclerSelection = view.findViewById(R.id.recyclerView_notre_selection);
        recyclerNew = view.findViewById(R.id.recyclerView_nouveaute);
        recyclerCharacters = view.findViewById(R.id.recyclerView_tout_nos_personnages);
        recyclerSeries = view.findViewById(R.id.recyclerView_series);
        recyclerDownload = view.findViewById(R.id.recyclerView_download);
        recyclerReadStory = view.findViewById(R.id.recyclerView_histoire_a_lire);
        recyclerContinue = view.findViewById(R.id.recyclerView_continuer_ecoute);
        recyclerListenAgain = view.findViewById(R.id.recyclerView_histoire_ecouter_a_nouveau);
        recyclerRandomTheme = view.findViewById(R.id.recyclerView_random_thematique);
        recyclerThemeFeatured = view.findViewById(R.id.recylerView_thematique_a_la_une);
        recyclerFavorites = view.findViewById(R.id.recyclerView_favoris);
        recyclerBottomSpace = view.findViewById(R.id.recylerView_space_bottom);

        // Each RecyclerView gets its own LinearLayoutManager because a layout manager can be
        // attached to only one RecyclerView; every row scrolls horizontally.
        recyclerSelection.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerNew.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerCharacters.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerSeries.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerContinue.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerListenAgain.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerDownload.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerReadStory.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerRandomTheme.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerThemeFeatured.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerFavorites.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerBottomSpace.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        return view;
    }

    /**
     * Each list gets a fresh instance instead of clear(), because several fields alias
     * MainActivity's static lists (selectionStories, storiesToRead, randomThemeStories, highlightStories,
     * heroes); clearing in place would empty those shared lists. defaultItems and
     * themeCategoryList are not reset here.
     */
    public void clearLists() {
        allItems = new ArrayList<>();
        newList  = new ArrayList<>();
        characterList = new ArrayList<>();
        seriesList = new ArrayList<>();
        unusedList = new ArrayList<>();
        allStories = new ArrayList<>();
        selectionStories = new ArrayList<>();
        selectionList  = new ArrayList<>();
        readList = new ArrayList<>();
        themeList = new ArrayList<>();
        continueList = new ArrayList<>();
        downloadList = new ArrayList<>();
        favoritesList  = new ArrayList<>();
        playedList = new ArrayList<>();
        listenAgainList = new ArrayList<>();
        highlightList = new ArrayList<>();
        progressList = new ArrayList<>();
    }

    /**
     * Uses only the first age-filtered story from MainActivity.highlightStories and stores its date
     * under the "age" pref. highlightStory is not reset here or in clearLists, so it keeps its
     * last value when the filtered list is empty.
     */
    public void loadHighlight() {
        StartupActivity startupActivity = new StartupActivity();
        highlightList = MainActivity.highlightStories;
        // The filter runs only on a non-empty list; an empty result skips the whole header update,
        // leaving the previous image and texts in place.
        if (highlightList.size() > 0) {
            highlightList = AppUtils.filterByAgeRange(getContext(), highlightList);
        }
        if (highlightList.size() > 0) {
            // Example: a first story whose date is "6" stores "6" under "age" and shows "6+" in
            // tvAgeBadge.
            String age = highlightList.get(0).date;
            highlightStory = highlightList.get(0);
            appPrefs.editor.putString("age", age);
            appPrefs.editor.commit();
            highlightStory = highlightList.get(0);
            // Glide is bound to the activity so the request follows its lifecycle; the header
            // image is loaded from the story's audioUrl field.
            Glide.with(requireActivity()).load(highlightList.get(0).audioUrl).into(imgHeader);
            tvAgeBadge.setText(highlightList.get(0).date + "+");
            // Also updates the static MainActivity.episodeCount. A stored "setepi" value of "12"
            // shows "12 épisodes"; a missing key shows " épisodes".
            MainActivity.episodeCount = MainActivity.prefs.prefs.getString("setepi", "");
            tvEpisodeCount.setText(MainActivity.episodeCount + " épisodes");
            tvEpisodeName.setText(highlightList.get(0).sortKey);
        }
    }

    /**
     * Queues the progress request, then rebuilds favorites locally. A stored story counts as
     * completed when its slug, parsed as int, equals an entry of the JSON array stored under
     * "progression_user". The result is saved through setStoryFavoris and read straight back.
     */
    public void loadProgress() {
        final String userId = appPrefs.getUserId();
        // Volley's cache from the application's request queue; the casts below require it to be a
        // DiskBasedCache, or a ClassCastException is thrown.
        Cache cache = StoryApplication.getInstance().getRequestQueue().getCache();
        String url = "https://stories.example/wp-json/sdr/v1/genre/progress/u/";

        ((DiskBasedCache) com.welvavia.app.utils.Snippets.invalidateAndGetQueue((DiskBasedCache) cache, url, true).getCache()).remove(url);
        // The request URL is the base path followed by the stored user id.
        url = url + userId;

        // Volley delivers the response or error later on the main thread through the two
        // listeners, both given this fragment; the favorites built below therefore come from
        // whatever "progression_user" already holds, not from this request.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new LikesResponseListener(this),
                new LikesErrorListener(this));
        // The first attempt times out after 5000 ms; retry count and backoff multiplier keep
        // Volley's defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        String nonceUrl = "https://stories.example/sdrmobileapi/get_nonce/?controller=user&method=register";

        ((DiskBasedCache) com.welvavia.app.utils.Snippets.addAndGetQueue(stringRequest, "string_req_pos").getCache()).invalidate(nonceUrl, true);
        completedStories = new ArrayList<>();
        Gson gson = new Gson();
        // The full story list is parsed again from getAllArry instead of reusing allStories, which
        // clearLists may just have reset.
        allStories = gson.fromJson(appPrefs.getAllArry(), new TypeToken<List<Story>>() {}.getType());
        if (allStories == null) {
            allStories = new ArrayList<>();
        }
        if (allStories.size() > 0) {
            allStories = AppUtils.filterByAgeRange(getContext(), allStories);
        }
        // Each stored story is compared with every progress entry; the pref is read and parsed
        // inside the outer loop and yields the same list on every pass.
        for (int i = 0; i < allStories.size(); i++) {
            String likesJson = appPrefs.prefs.getString("progression_user", "");
            progressList = new ArrayList();
            progressList = gson.fromJson(likesJson, new TypeToken<ArrayList>() {}.getType());
            if (progressList != null) {
                for (int j = 0; j < progressList.size(); j++) {
                    // Both sides go through Integer.parseInt, so slugs "07" and "7" match the same
                    // entry. A story is added once per matching entry, so a value repeated in the
                    // progress array adds the story twice before the TreeSet below.
                    if (Integer.parseInt(allStories.get(i).slug) == Integer.parseInt(progressList.get(j).toString())) {
                        completedStories.add(allStories.get(i));
                    }
                }
            }
        }
        // The matches are saved with setStoryFavoris and read back with getStoryFavoris, so the
        // row shows exactly what is stored; a null read falls back to an empty list.
        String json = gson.toJson(completedStories);
        appPrefs.setStoryFavoris(json);

        // get complete story
        String favoritesJson = appPrefs.getStoryFavoris();
        Type storyListType = new TypeToken<List<Story>>() {}.getType();
        favoritesList  = new ArrayList<>();
        favoritesList = gson.fromJson(favoritesJson, storyListType);
        if (favoritesList == null) {
            favoritesList = new ArrayList<>();
        }

        // The TreeSet orders entries by TitleComparator and keeps only one entry from each group
        // the comparator ranks equal (compare returns 0), so duplicates that compare equal
        // collapse here.
        TreeSet<Story> favoritesSet = new TreeSet<Story>(new TitleComparator(this));
        favoritesSet.addAll(favoritesList);
        List<Story> currentList = new ArrayList<>();
        currentList.addAll(favoritesSet);
        favoritesList  = currentList;

        // Age filtering comes after deduplication and sorting; the adapter gets the filtered list.
        if (favoritesList.size() > 0) {
            favoritesList = AppUtils.filterByAgeRange(getContext(), favoritesList);
        }

        homeAdapter = new HomeAdapter(favoritesList, getContext(),
                favoritesClickListener);
        recyclerFavorites.setAdapter(homeAdapter);
        // When empty, the label becomes INVISIBLE and keeps its space while the row is GONE,
        // unlike the other sections, which hide both with GONE.
        if (favoritesList.size() > 0) {
            tvFavoritesLabel.setVisibility(View.VISIBLE);
            recyclerFavorites.setVisibility(View.VISIBLE);
        } else {
            tvFavoritesLabel.setVisibility(View.INVISIBLE);
            recyclerFavorites.setVisibility(View.GONE);
        }
    }

    /**
     * Splits played stories into unfinished ones, stored as JSON under "continuerecouteArry", and
     * finished ones, appended to listenAgainList. Each played story's cover must hold a JSON
     * object with "tracks" and "durations" arrays; only index 1 of durations is used, so a story
     * needs at least two tracks to be classified. Its count is compared with that duration less a
     * margin of 20.
     */
    public void loadEpisodes() {
        Gson gson = new Gson();
        ArrayList<Story> unfinishedList = new ArrayList<>();

        String alreadyPlayedJson = appPrefs.getAlreadyPlayed();
        Boolean alreadyListed = false;
        // A parse failure of the played JSON is printed and ignored; playedList then stays the
        // empty list assigned just before parsing.
        try {
            Type type =  new TypeToken<List<Story>>() {}.getType();
            playedList = new ArrayList<>();
            playedList = gson.fromJson(alreadyPlayedJson, type);
            if (playedList == null) {
                playedList = new ArrayList<>();
            }
        if (listenAgainList == null) {
            listenAgainList = new ArrayList<>();
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (playedList.size() > 0) {
            for (int k = 0; k < playedList.size(); k++) {
                // Stories with a negative count are skipped and land in neither section.
                if (playedList.get(k).count >= 0) {
                    try {
                        // A cover that is not valid JSON or lacks either array throws
                        // JSONException, which skips only this story.
                        JSONObject reader = new JSONObject(playedList.get(k).cover);
                        JSONArray tracksList = reader.getJSONArray("tracks");
                        JSONArray durationList = reader.getJSONArray("durations");
                        for (int l = 0; l < tracksList.length(); l++) {
                            // The loop walks tracks only to reach index 1; durations must have an
                            // entry there or getString throws, which the catch below handles.
                            if (l == 1) {
                                try {
                                    String durationText = durationList.getString(l);
                                    int trackDuration = 0;
                                    // An empty duration counts as 0: with count 0 the test 0 < -20
                                    // fails, so the story goes to listen again.
                                    if (durationText.equalsIgnoreCase("")) {
                                        trackDuration = 0;
                                    } else {
                                        trackDuration = Integer.parseInt(durationText);
                                    }
                                    // Unfinished episodes go to "continue", finished ones to "listen again"
                                    if (playedList.get(k).count < trackDuration - 20) {
                                        unfinishedList.add(playedList.get(k));
                                        // The whole unfinished list so far is serialized and
                                        // committed after each addition, so the pref ends holding
                                        // every unfinished story of this pass. Example: duration
                                        // "300" sets the threshold at 280; count 250 lands here,
                                        // count 285 goes to listen again.
                                        String continueJson = gson.toJson(unfinishedList);
                                        appPrefs.editor.putString("continuerecouteArry", continueJson);
                                        appPrefs.editor.commit();
                                    } else {
                                        alreadyListed = false;
                                        // Slugs are compared as ints, so a story already in
                                        // listenAgainList, even as "07" against "7", is not added
                                        // twice.
                                        for (int m = 0; m < listenAgainList.size(); m++) {
                                            if (Integer.parseInt(listenAgainList.get(m).slug) == Integer.parseInt(playedList.get(k).slug)) {
                                                alreadyListed =  true;
                                            }
                                        }
                                        if (!alreadyListed) {
                                            listenAgainList.add(playedList.get(k));
                                        }
                                    }
                                } catch (Exception e) {
                                    durationList.getInt(l);
                                }
                            }
                        }
                    } catch (JSONException error) {
                        error.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reads the continue list from the pref that loadEpisodes writes, filters it by age and sets a
     * new adapter on every call. The section appears only for a subscriber with a non-empty list;
     * non-subscribers never see it.
     */
    public void refreshContinueSection() {
        Gson gson = new Gson();
        String continueJson = appPrefs.prefs.getString("continuerecouteArry", "");
        Type storyListType = new TypeToken<List<Story>>() {}.getType();
        continueList  = new ArrayList<>();
        // With nothing stored, the default "" makes fromJson return null, which the check below
        // turns into an empty list.
        continueList = gson.fromJson(continueJson, storyListType);
        if (continueList == null) {
            continueList = new ArrayList<>();
        }

        if (continueList.size() > 0) {
            continueList = AppUtils.filterByAgeRange(getContext(), continueList);
        }

        homeAdapter = new HomeAdapter(continueList, getContext(),
                continueClickListener);
        recyclerContinue.setAdapter(homeAdapter);
        if (appPrefs.getSubscription()) {
            if (continueList.size() > 0) {
                tvContinueLabel.setVisibility(View.VISIBLE);
                recyclerContinue.setVisibility(View.VISIBLE);
            } else {
                tvContinueLabel.setVisibility(View.GONE);
                recyclerContinue.setVisibility(View.GONE);
            }
        } else {
            tvContinueLabel.setVisibility(View.GONE);
            recyclerContinue.setVisibility(View.GONE);
        }
    }
    public RecyclerView recyclerBottomSpace;
    public TextView tvUnlockText;

    /**
     * Works only on the in-memory listenAgainList filled by loadEpisodes and reads no pref, so
     * after clearLists without loadEpisodes it shows nothing. Visibility follows the same
     * subscriber-and-non-empty rule as the continue section.
     */
    public void refreshListenAgainSection() {
        if (listenAgainList.size() > 0) {
            listenAgainList = AppUtils.filterByAgeRange(getContext(), listenAgainList);
        }

        homeAdapter = new HomeAdapter(listenAgainList, getContext(),
                listenAgainClickListener);
        recyclerListenAgain.setAdapter(homeAdapter);
        if (appPrefs.getSubscription()) {
            if (listenAgainList.size() > 0) {
                tvListenAgainLabel.setVisibility(View.VISIBLE);
                recyclerListenAgain.setVisibility(View.VISIBLE);
            } else {
                tvListenAgainLabel.setVisibility(View.GONE);
                recyclerListenAgain.setVisibility(View.GONE);
            }
        } else {
            tvListenAgainLabel.setVisibility(View.GONE);
            recyclerListenAgain.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces themeList with its age-filtered version; an empty list is left as is.
     */
    public final void filterThemeList() {
        if (themeList.size() > 0) {
            themeList = AppUtils.filterByAgeRange(getContext(), themeList);
        }
    }

    /**
     * Full rebuild used at start, after the theme toggle and after logout. Besides the sections it
     * refreshes the premium banner and the badge text; unlike reloadHomeSections it age-filters
     * series without re-sorting them and leaves the random-theme row's visibility unchanged.
     */
    public void reloadData() {
        StartupActivity startupActivity = new StartupActivity();
        clearLists();
        // updatePremiumBanner flips the stored "premium_encart" flag for non-subscribers, so each
        // reloadData shows the other banner.
        updatePremiumBanner();
        if (appPrefs.getSubscription()) {
             tvBadge.setText("vous êtes premium !");
        } else {
            tvBadge.setText("vous êtes invité(e)!");
        }
        selectionStories = MainActivity.selectionStories;
        if (selectionStories.size() > 0) {
            selectionList = AppUtils.filterByAgeRange(getContext(), selectionStories);
        }
        selectionAdapter = new SeriesAdapter(selectionList, getContext(), selectionClickListener);
        recyclerSelection.setAdapter(selectionAdapter);

        loadHighlight();
        // The selection row is made visible after the header is loaded, even when it is empty.
        recyclerSelection.setVisibility(View.VISIBLE);

        HashSet hashSet = new HashSet(MainActivity.newStories);
        newList = new ArrayList(hashSet);
        sortNewList();

        fillPlaceholders();

        characterList = MainActivity.heroes;
        seriesList = startupActivity.getSortedSeries();
        if (seriesList.size() > 0) {
            // Series here keep getSortedSeries order and are age-filtered, with no thumb sort.
            seriesList = AppUtils.filterByAgeRange(getContext(), seriesList);
        }
        homeAdapter = new HomeAdapter(newList, getContext(), newClickListener);
        recyclerNew.setAdapter(homeAdapter);
        characterAdapter = new HeroAdapter(characterList, getContext(), characterClickListener);
        recyclerCharacters.setAdapter(characterAdapter);
        seriesAdapter = new StoryAdapter(seriesList, getContext(), seriesClickListener);
        recyclerSeries.setAdapter(seriesAdapter);
        // continueList is still the empty list from clearLists at this point;
        // refreshContinueSection sets the real adapter below.
        homeAdapter = new HomeAdapter(continueList, getContext(),
                continueClickListener);
        recyclerContinue.setAdapter(homeAdapter);

        loadEpisodes();
        refreshContinueSection();
        refreshListenAgainSection();
        loadProgress();
        if (continueList.size() == 0) {
            tvContinueListening.setVisibility(View.GONE);
            recyclerContinue.setVisibility(View.GONE);
        } else {
            if (!appPrefs.getSubscription()) {
               tvContinueListening.setVisibility(View.GONE);
               recyclerContinue.setVisibility(View.GONE);
            } else {
                tvContinueListening.setVisibility(View.VISIBLE);
                recyclerContinue.setVisibility(View.VISIBLE);
            }
        }

        readList = MainActivity.storiesToRead;
        if (readList.size() > 0) {
            readList = AppUtils.filterByAgeRange(getContext(), readList);
        }
        readAdapter = new HomeAdapter(readList, getContext(), readClickListener);
        recyclerReadStory.setAdapter(readAdapter);
        if (readList.size() > 0) {
            tvReadLabel.setVisibility(View.VISIBLE);
            recyclerReadStory.setVisibility(View.VISIBLE);
        } else {
            tvReadLabel.setVisibility(View.GONE);
            recyclerReadStory.setVisibility(View.GONE);
        }

        refreshDownloads();

        tvRandomTheme.setText(appPrefs.getRandomTitleThemaArry());

        themeList = MainActivity.randomThemeStories;
        filterThemeList();

        themeCategoryList = MainActivity.themes;
        themeCategoryList=MainActivity.filterBooks(themeCategoryList);
        // The random-theme row gets its adapter but its visibility is not touched here; it keeps
        // the state set by the last reloadHomeSections or by the layout.
        readAdapter = new HomeAdapter(themeList, getContext(), themeClickListener);
        recyclerRandomTheme.setAdapter(readAdapter);
        threeItemAdapter = new ThreeItemAdapter(themeCategoryList, getContext(), themeCategoryClickListener);
        recyclerThemeFeatured.setAdapter(threeItemAdapter);

        Gson gson = new Gson();
        allStories = gson.fromJson(appPrefs.getAllArry(), new TypeToken<List<Story>>() {}.getType());
        if (allStories == null) {
            allStories = new ArrayList<>();
        }

        if (allStories.size() > 0) {
            allStories = AppUtils.filterByAgeRange(getContext(), allStories);
        }

        AppUtils.loadingController.dismissHud();
        AppUtils.dismissProgressDialog();
    }

    /**
     * Picks the download row for the current subscription state: subscribers see stored downloads,
     * others see three placeholder cards that open the subscription screen. It also re-sorts
     * favoritesList with TitleComparator.
     */
    public void refreshDownloads() {
        Gson gson = new Gson();
        String downloadArray = appPrefs.getDownload();
        Type storyListType = new TypeToken<List<Story>>() {}.getType();
        downloadList  = new ArrayList<>();
        // Unlike the other story rows, downloads are not passed through filterByAgeRange, so every
        // stored download is shown.
        downloadList = gson.fromJson(downloadArray, storyListType);
        if (downloadList == null) {
            downloadList = new ArrayList<>();
        }

        TreeSet<Story> favoritesSet = new TreeSet<Story>(new TitleComparator(this));
        favoritesSet.addAll(favoritesList);
        List<Story> sortedFavorites = new ArrayList<>();
        sortedFavorites.addAll(favoritesSet);
        favoritesList  = sortedFavorites;

        if (appPrefs.getSubscription()) {
            // subscribers: show the downloaded stories
            if (downloadList.size() > 0) {
                homeAdapter = new HomeAdapter(downloadList, getContext(), downloadClickListener);
                ViewGroup.LayoutParams layoutParams = recyclerDownload.getLayoutParams();
                // applyDimension turns 240 dp into pixels for the screen density and the cast
                // truncates; at density 2.0 that is 480 px. Subscriber rows are 240 dp tall,
                // placeholder rows 200 dp.
                layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, requireActivity().getResources().getDisplayMetrics());
                recyclerDownload.setLayoutParams(layoutParams);
                recyclerDownload.setAdapter(homeAdapter);
                recyclerDownload.setVisibility(View.VISIBLE);
                tvDownloaded.setVisibility(View.VISIBLE);
            } else {
                // With no downloads, a subscriber sees neither label nor row.
                recyclerDownload.setVisibility(View.GONE);
                tvDownloaded.setVisibility(View.GONE);
            }
        } else {
            // non-subscribers: show placeholder cards leading to the subscription screen
            fillPlaceholders();
            // A new CardItemAdapter is built on each call over the same defaultItems list.
            downloadAdapter = new CardItemAdapter(defaultItems, getContext(), subscriptionClickListener);
            ViewGroup.LayoutParams layoutParams = recyclerDownload.getLayoutParams();
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, requireActivity().getResources().getDisplayMetrics());
            recyclerDownload.setLayoutParams(layoutParams);
            recyclerDownload.setAdapter(downloadAdapter);
            recyclerDownload.setVisibility(View.VISIBLE);
            tvDownloaded.setVisibility(View.VISIBLE);
        }
    }

    // Non-subscribers see the two premium banners in turn, one per call.
    public final void updatePremiumBanner() {
        AppPreferences prefs = appPrefs;
        // appPrefs is assigned only in onViewCreated, so any earlier call returns without
        // touching the banners.
        if (prefs == null) return;
        // Subscribers hide both banners, and the stored flag stays as it was.
        if (prefs.getSubscription()) {
            // Premium active → on cache tout
            layoutPremium.setVisibility(View.GONE);
            layoutPremiumWhy.setVisibility(View.GONE);
        } else if (appPrefs.getPremiumEncart()) {
            layoutPremium.setVisibility(View.VISIBLE);
            layoutPremiumWhy.setVisibility(View.GONE);
            AppPreferences encartPrefs = appPrefs;
            boolean showEncart = !encartPrefs.getPremiumEncart();
            encartPrefs.editor.putBoolean("premium_encart", showEncart);
            encartPrefs.editor.commit();
        } else {
            layoutPremium.setVisibility(View.GONE);
            layoutPremiumWhy.setVisibility(View.VISIBLE);
            AppPreferences encartPrefs = appPrefs;
            boolean showEncart = !encartPrefs.getPremiumEncart();
            encartPrefs.editor.putBoolean("premium_encart", showEncart);
            encartPrefs.editor.commit();
        }
    }

    @Override
    public void onMessage(String message) {
        if (getContext() == null) return;
        if (message.equalsIgnoreCase("refresh_home_data")) {
            // Downloads refresh first, so refreshDownloads sorts the favorites from the previous
            // loadProgress, and loadProgress then rebuilds them.
            refreshDownloads();
            loadProgress();
        }
    }

    /**
     * Colours the header icon, the background and the section labels for the stored theme.
     */
    public void applyTheme() {
        // getTheme true selects the dark look: moon icon, dark tint and white labels; false gives
        // the sun icon, blue tint and black labels. Colouring tvContinueLabel also colours
        // tvContinueListening, since both fields point at one view.
        if (appPrefs.getTheme()) {
            imgDarkTheme.setBackgroundResource(R.drawable.ic_baseline_nights_stay_24);
            ColorStateList csl = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.darkBg));
            scrollView.setBackground(getResources().getDrawable(R.drawable.home_bg));
            layoutContent.setBackgroundTintList(csl);
            tvSelectionLabel.setTextColor(Color.parseColor("#FFFFFF"));
            tvNouveaute.setTextColor(Color.parseColor("#FFFFFF"));
            tvDownloaded.setTextColor(Color.parseColor("#FFFFFF"));
            StoryApplication.applyTextColor(tvDownloaded, R.color.white);
            tvCharactersLabel.setTextColor(Color.parseColor("#FFFFFF"));
            tvContinueLabel.setTextColor(Color.parseColor("#FFFFFF"));
            tvReadLabel.setTextColor(Color.parseColor("#FFFFFF"));
            tvFeaturedThemesLabel.setTextColor(Color.parseColor("#FFFFFF"));
            tvRandomTheme.setTextColor(Color.parseColor("#FFFFFF"));
            tvListenAgainLabel.setTextColor(Color.parseColor("#FFFFFF"));
            tvFavoritesLabel.setTextColor(Color.WHITE);
        } else {
            imgDarkTheme.setBackgroundResource(R.drawable.ic_wb_sunny_black_24dp);
            ColorStateList csl = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.textBlue));
            scrollView.setBackground(getResources().getDrawable(R.drawable.home_white_bg));
            layoutContent.setBackgroundTintList(csl);
            tvSelectionLabel.setTextColor(Color.parseColor("#000000"));
            tvNouveaute.setTextColor(Color.parseColor("#000000"));
            tvDownloaded.setTextColor(Color.parseColor("#000000"));
            StoryApplication.applyTextColor(tvDownloaded, R.color.black);
            tvCharactersLabel.setTextColor(Color.parseColor("#000000"));
            tvContinueLabel.setTextColor(Color.parseColor("#000000"));
            tvReadLabel.setTextColor(Color.parseColor("#000000"));
            tvFeaturedThemesLabel.setTextColor(Color.parseColor("#000000"));
            tvRandomTheme.setTextColor(Color.parseColor("#000000"));
            tvListenAgainLabel.setTextColor(Color.parseColor("#000000"));
            tvFavoritesLabel.setTextColor(Color.BLACK);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("POSITION", "in HOME FRAGMENT");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity().getApplicationContext());
        appPrefs = new AppPreferences(getContext());
        StartupActivity startupActivity = new StartupActivity();
        // A new HUD is created for each view and kept statically in AppUtils, where both rebuild
        // methods dismiss it.
        AppUtils.loadingController = new app.widget.hud.LoadingHud(getContext());
        clearLists();
        AppUtils.showLoadingMessage();
        // appPrefs and AppUtils.loadingController must be assigned before reloadData, which uses
        // both. Exceptions from reloadData are logged and swallowed so the click listeners below
        // are still attached.
        try {
            reloadData();
        }catch (Exception error) {
            error.printStackTrace();
        }

        // The decimal point of the stored price becomes a comma: "4.99" reads "Je m'abonne pour
        // 4,99€/mois".
        final String price = appPrefs.getPriceSubscriptionProduct().replace('.', ',');
        this.btnSubscribe.setText("Je m'abonne pour " + price + "€/mois");

        // With no stored count, the default "" leaves an empty gap between the words of both
        // texts.
        String numberStory = appPrefs.prefs.getString("number_story","");
        this.tvUnlockText.setText("Débloquez " + numberStory + " histoires à lire ou à écouter en illimité");
        this.tvSubscribeText.setText("Débloquez " + numberStory + " histoires à\n lire ou à écouter en illimité \n pour " + price + "€/mois");

        Bundle arguments = getArguments();
        if (arguments != null) {
            // getBoolean returns false when the key is absent; the null check covers a fragment
            // created without arguments.
            this.isSubscriptionPurchase = arguments.getBoolean("is_subscription_purchase_no_account");
        }

        btnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users fire an Adjust event and start billing; others go to
                // SignupActivity with "is_subscription_purchase_no_account" set, the same key this
                // fragment reads from its own arguments.
                if (appPrefs.getLogin()) {
                    Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_1"));
                    startBillingFlow();
                } else {
                    Intent intent =  new Intent(getContext(), SignupActivity.class);
                    intent.putExtra("is_subscription_purchase_no_account", true);
                    startActivity(intent);
                }
            }
        });

        btnSubscribe2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appPrefs.getLogin()) {
                    Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_2"));
                    startBillingFlow();
                } else {
                    Intent intent =  new Intent(getContext(), SignupActivity.class);
                    intent.putExtra("is_subscription_purchase_no_account", true);
                    startActivity(intent);
                }
            }
        });


        imgDarkTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped and saved first, so applyTheme and reloadData both see the
                // new theme.
                appPrefs.setTheme(!appPrefs.getTheme());
                applyTheme();
                reloadData();
            }
        });

        // The stored theme is applied at start too, so a dark theme chosen earlier is kept.
        applyTheme();

        tvUserName.setText(appPrefs.getUserName());
        tvUserEmail.setText(appPrefs.getUserEmail());
        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users get drawerMain; everyone else gets drawerGuest.
                if (appPrefs.getLogin()) {
                    drawerMain.openDrawer(GravityCompat.END);
                } else {
                    drawerGuest.openDrawer(GravityCompat.END);
                }
            }
        });

        imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens until loadHighlight has found a highlight.
                if (highlightStory == null) return;
                Bundle params = new Bundle();
                mFirebaseAnalytics.logEvent("SerieHighlightButtonPlayClick", params);
                // Routing looks at highlightList's first entry, the same story as highlightStory
                // after loadHighlight; if highlightList is empty the check returns false and the
                // stored highlightStory opens as a detail.
                if (isSerieOrConte(HomeFragment.this, highlightList, 0)) {
                    Fragment fragment = new SeriesFragment();
                    try {
                        Bundle arguments = new Bundle();
                        // The series branch passes the story under "hero"; the detail branch below
                        // uses "product".
                        arguments.putParcelable("hero", highlightStory);
                        Slide transition = new Slide();
                        transition.setSlideEdge(Gravity.RIGHT);
                        transition.setStartDelay(0L);
                        transition.setDuration(150L);
                        fragment.setArguments(arguments);
                        fragment.setEnterTransition(transition);
                        final FragmentManager manager = getParentFragmentManager();
                        final FragmentTransaction transaction = manager.beginTransaction();
                        // add instead of replace keeps this fragment under the new one, and
                        // addToBackStack lets back remove the new one again. hide followed by show
                        // in the same transaction leaves the fragment shown.
                        transaction.add(R.id.main_frame, fragment);
                        transaction.addToBackStack(null);
                        transaction.hide(fragment);
                        transaction.show(fragment);
                        transaction.commit();
                    } catch (IllegalStateException ex) {
                        com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
                    }
                } else {
                    final Fragment fragment = new StoryDetailFragment();
                    try {
                        final Bundle arguments = new Bundle();
                        arguments.putParcelable("product", highlightStory);
                        Transition transition = new Slide();
                        transition.setStartDelay(0L);
                        transition.setDuration(150L);
                        fragment.setArguments(arguments);
                        fragment.setEnterTransition(transition);
                        final FragmentManager manager = getParentFragmentManager();
                        final FragmentTransaction transaction = manager.beginTransaction();
                        transaction.add(R.id.main_frame, fragment);
                        transaction.hide(fragment);
                        transaction.show(fragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    } catch (IllegalStateException ex) {
                        com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
                    }
                }
                // drawerMain is closed after either branch, whether or not it was open.
                drawerMain.closeDrawer(GravityCompat.END);
            }
        });
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // imgSearch, btnSearch and btnSearch2 all add a SearchFragment the same way; they
                // differ only in which drawer, if any, they close afterwards.
                final SearchFragment fragment = new SearchFragment();
                try {
                    final FragmentManager manager = getParentFragmentManager();
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.main_frame, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        });

        this.btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SearchFragment fragment = new SearchFragment();
                try {
                    final FragmentManager manager = getParentFragmentManager();
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.main_frame, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
                drawerMain.closeDrawer(GravityCompat.END);
            }
        });

        this.btnSearch2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SearchFragment fragment = new SearchFragment();
                try {
                    final FragmentManager manager = getParentFragmentManager();
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.main_frame, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
                drawerGuest.closeDrawer(GravityCompat.END);
            }
        });
        this.btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares a fixed text through the system chooser; btnShare2 sends the same text
                // but moves the store address into the subject.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Lune Bleue\n");
                shareIntent.putExtra(Intent.EXTRA_TEXT,"Comme moi, grâce à Lune Bleue, partagez un moment de complicité avec votre enfant, développez son imaginaire, améliorez ses fonctions cognitives, et gardez-le éloigné des écrans. Plus de 500 histoires inédites de 3 à 12 ans, dont 6 offertes.\n\n Télécharger l'application sur https://play.google.com/store/apps/details?id=com.example.lunebleue&hl=fr");
                startActivity(Intent.createChooser(shareIntent, "Partager l'application via"));
            }
        });
        this.btnShare2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,"https://play.google.com/store/apps/details?id=com.example.lunebleue&hl=fr");
                shareIntent.putExtra(Intent.EXTRA_TEXT,"Comme moi, grâce à Lune Bleue, partagez un moment de complicité avec votre enfant, développez son imaginaire, améliorez ses fonctions cognitives, et gardez-le éloigné des écrans. Plus de 500 histoires inédites de 3 à 12 ans, dont 6 offertes.");
                startActivity(Intent.createChooser(shareIntent, "Partager l'application via"));

            }
        });

        btnRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // replace, unlike the other handlers' add, removes the fragments currently in
                // R.id.main_frame before adding RatingFragment; popping the back stack restores
                // them.
                final RatingFragment fragment = new RatingFragment();
                try {
                    final FragmentManager manager = getParentFragmentManager();
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.main_frame, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
                drawerMain.closeDrawer(GravityCompat.END);
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerMain.closeDrawer(GravityCompat.END);
                // Logout only resets the login and subscription flags in prefs before rebuilding
                // the screen as a guest.
                appPrefs.setLogin(false);
                appPrefs.setSubscription(false);
                tvBadge.setText("vous êtes invité(e)!");
                reloadData();
                // reloadData already calls updatePremiumBanner, so logout flips "premium_encart"
                // twice. Trace: flag true makes reloadData show layoutPremium and store false,
                // then this call shows layoutPremiumWhy and stores true.
                updatePremiumBanner();
            }
        });

        btnCloseNoUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // layoutFbLogin is disabled when tapped; both close buttons enable it again.
                layoutFbLogin.setEnabled(true);
                layoutFbLogin.setClickable(true);
                drawerGuest.closeDrawer(GravityCompat.END);
            }
        });

        btnCloseUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutFbLogin.setEnabled(true);
                layoutFbLogin.setClickable(true);
                drawerMain.closeDrawer(GravityCompat.END);
            }
        });

        layoutEmailLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(requireActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });

        layoutFbLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so repeated taps cannot start overlapping logins; it stays
                // disabled, even after a network error, until a close button enables it.
                layoutFbLogin.setEnabled(false);
                layoutFbLogin.setClickable(false);
                Bundle params = new Bundle();
                mFirebaseAnalytics.logEvent("LoginFacebookButtonClick", params);
                if (!StoryApplication.isNetworkAvailable(requireActivity().getApplicationContext())) {
                    StoryApplication.showMessage(getContext(), getString(R.string.error), getString(R.string.network_error));
                } else {
                    // startFacebookLogin runs first; then LoginManager drops any earlier session
                    // and starts a new login asking for email and public_profile, with this
                    // fragment receiving the result.
                    startFacebookLogin();
                    LoginManager.getInstance().logOut();
                    List<String> permissions = Arrays.asList("email", "public_profile");
                    LoginManager.getInstance().logInWithReadPermissions(HomeFragment.this, permissions);
                }
                drawerGuest.closeDrawer(GravityCompat.END);
            }
        });

        // The switches are synced from prefs before any listener is attached, so these setChecked
        // calls cause no writes or reloads.
        if (appPrefs.getAge3To5Yrs().equalsIgnoreCase("yes")) {
            switchAge3To5.setChecked(true);
            switchAge3To5Bis.setChecked(true);
        } else {
            switchAge3To5.setChecked(false);
            switchAge3To5Bis.setChecked(false);
        }

        if (appPrefs.getAge6To7Yrs().equalsIgnoreCase("yes")) {
            switchAge6To7.setChecked(true);
            switchAge6To7Bis.setChecked(true);
        } else {
            switchAge6To7.setChecked(false);
            switchAge6To7Bis.setChecked(false);
        }

        if (appPrefs.getAge8Yrs().equalsIgnoreCase("yes")) {
            switchAge8Plus.setChecked(true);
            switchAge8PlusBis.setChecked(true);
        } else {
            switchAge8Plus.setChecked(false);
            switchAge8PlusBis.setChecked(false);
        }
        switchAge8Plus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the new state under "8_yrs"; the twin switchAge8PlusBis writes the same
                // key.
                if (isChecked) {
                    appPrefs.editor.putString("8_yrs", "yes");
                    appPrefs.editor.commit();
                } else {
                    appPrefs.editor.putString("8_yrs", "no");
                    appPrefs.editor.commit();
                }

                // Runs before the HUD and reload so that the reload never sees all three age
                // ranges off.
                ensureDefaultAgeSelection(HomeFragment.this);

                // runOnUiThread runs the block at once when already on the main thread, where
                // checked-change callbacks arrive, so the HUD is up before the reload is queued.
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.loadingController.showWithStatus("Sélection en cours...");
                    }
                });
                // Handler().post queues reloadHomeSections for a later pass of the main looper,
                // giving the HUD a chance to draw before the rebuild occupies the thread;
                // reloadHomeSections dismisses the HUD when done.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        reloadHomeSections();
                    }
                });
            }
        });
        // Same sequence as the 8+ switch, for the "6_7_yrs" key.
        switchAge6To7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    appPrefs.editor.putString("6_7_yrs", "yes");
                    appPrefs.editor.commit();
                } else {
                    appPrefs.editor.putString("6_7_yrs", "no");
                    appPrefs.editor.commit();
                }

                ensureDefaultAgeSelection(HomeFragment.this);

                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.loadingController.showWithStatus("Sélection en cours...");
                    }
                });
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        reloadHomeSections();
                    }
                });
            }
        });
        // Same sequence for "3_5_yrs". Unchecking 3-5 while the others are off stores "no", then
        // ensureDefaultAgeSelection checks this switch again, which reruns this listener and
        // stores "yes".
        switchAge3To5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    appPrefs.editor.putString("3_5_yrs", "yes");
                    appPrefs.editor.commit();
                } else {
                    appPrefs.editor.putString("3_5_yrs", "no");
                    appPrefs.editor.commit();
                }

                ensureDefaultAgeSelection(HomeFragment.this);

                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.loadingController.showWithStatus("Sélection en cours...");
                    }
                });
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        reloadHomeSections();
                    }
                });
            }
        });

        // Twin of switchAge8Plus's listener, writing "8_yrs" the same way.
        switchAge8PlusBis.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    appPrefs.editor.putString("8_yrs", "yes");
                    appPrefs.editor.commit();
                } else {
                    appPrefs.editor.putString("8_yrs", "no");
                    appPrefs.editor.commit();
                }

                ensureDefaultAgeSelection(HomeFragment.this);

                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.loadingController.showWithStatus("Sélection en cours...");
                    }
                });
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        reloadHomeSections();
                    }
                });
            }
        });
        // Twin of switchAge6To7's listener, writing "6_7_yrs".
        switchAge6To7Bis.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    appPrefs.editor.putString("6_7_yrs", "yes");
                    appPrefs.editor.commit();
                } else {
                    appPrefs.editor.putString("6_7_yrs", "no");
                    appPrefs.editor.commit();
                }

                ensureDefaultAgeSelection(HomeFragment.this);

                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.loadingController.showWithStatus("Sélection en cours...");
                    }
                });
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        reloadHomeSections();
                    }
                });
            }
        });
        // Twin of switchAge3To5's listener, writing "3_5_yrs".
        switchAge3To5Bis.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    appPrefs.editor.putString("3_5_yrs", "yes");
                    appPrefs.editor.commit();
                } else {
                    appPrefs.editor.putString("3_5_yrs", "no");
                    appPrefs.editor.commit();
                }

                ensureDefaultAgeSelection(HomeFragment.this);

                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.loadingController.showWithStatus("Sélection en cours...");
                    }
                });
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        reloadHomeSections();
                    }
                });
            }
        });

        // The overlay shows until "overlayHome" has been stored as true; with no stored value it
        // defaults to visible.
        if (appPrefs.prefs.getBoolean("overlayHome", false)) {
            drawerOverlay.setVisibility(View.GONE);
        } else {
            drawerOverlay.setVisibility(View.VISIBLE);
        }
        btnOverlayClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appPrefs.editor.putBoolean("overlayHome", true);
                appPrefs.editor.commit();
                drawerOverlay.setVisibility(View.GONE);
            }
        });

        // Runs after all listeners are wired; startBillingFlow casts requireActivity() to
        // MainActivity, so the host must be a MainActivity.
        if (isSubscriptionPurchase) {
            startBillingFlow();
        }

        // Second full rebuild; its result replaces what reloadData set up, for example series end
        // up sorted by thumb and not age-filtered.
        reloadHomeSections();
    }

    /**
     * Opens the tapped new story; position indexes newList, the list the adapter was built from.
     * Entries that pass isSerieOrConte open SeriesFragment under "hero", the rest
     * StoryDetailFragment under "product", both sliding in from the right over 150 ms and added to
     * the back stack.
     */
    public ItemClickListener newClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position, String message) {
            if (isSerieOrConte(HomeFragment.this, newList, position)) {
                final Fragment fragment = new SeriesFragment();
                try {
                    Bundle arguments = new Bundle();
                    arguments.putParcelable("hero", newList.get(position));
                    Slide transition = new Slide();
                    transition.setSlideEdge(Gravity.RIGHT);
                    transition.setStartDelay(0L);
                    transition.setDuration(150L);
                    fragment.setArguments(arguments);
                    fragment.setEnterTransition(transition);
                    final FragmentManager manager = getParentFragmentManager();
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.main_frame, fragment);
                    transaction.hide(fragment);
                    transaction.show(fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
                }
            } else {
                final Fragment fragment = new StoryDetailFragment();
                try {
                    final Bundle arguments = new Bundle();
                    arguments.putParcelable("product", newList.get(position));
                    Slide transition = new Slide();
                    transition.setSlideEdge(Gravity.RIGHT);
                    transition.setStartDelay(0L);
                    transition.setDuration(150L);
                    fragment.setArguments(arguments);
                    fragment.setEnterTransition(transition);
                    final FragmentManager manager = getParentFragmentManager();
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.main_frame, fragment);
                    transaction.hide(fragment);
                    transaction.show(fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
                }

            }
        }
    };

    /**
     * Opens CharacterFragment for the tapped Hero, passed under "hero"; there is no series check
     * for this row.
     */
    public ItemClickListener characterClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position, String message) {
            Fragment fragment = new CharacterFragment();
            try {
                Bundle arguments = new Bundle();
                arguments.putParcelable("hero", characterList.get(position));
                Slide transition = new Slide();
                transition.setSlideEdge(Gravity.RIGHT);
                transition.setStartDelay(0L);
                transition.setDuration(150L);
                fragment.setArguments(arguments);
                fragment.setEnterTransition(transition);
                final FragmentManager manager = getParentFragmentManager();
                final FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(R.id.main_frame, fragment);
                transaction.hide(fragment);
                transaction.show(fragment);
                transaction.addToBackStack(null);
                transaction.commit();

            } catch (IllegalStateException ex) {
                com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
            }
        }
    };

    /**
     * Series taps are handled by SeriesClickListener, which receives this fragment.
     */
    public ItemClickListener seriesClickListener = new SeriesClickListener(this);

    /**
     * Same routing as newClickListener, indexing continueList.
     */
    public ItemClickListener continueClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position, String message) {
            if (isSerieOrConte(HomeFragment.this, continueList, position)) {
                final Fragment fragment = new SeriesFragment();
                try {
                    Bundle arguments = new Bundle();
                    arguments.putParcelable("hero", continueList.get(position));
                    Slide transition = new Slide();
                    transition.setSlideEdge(Gravity.RIGHT);
                    transition.setStartDelay(0L);
                    transition.setDuration(150L);
                    fragment.setArguments(arguments);
                    fragment.setEnterTransition(transition);
                    final FragmentManager manager = getParentFragmentManager();
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.main_frame, fragment);
                    transaction.hide(fragment);
                    transaction.show(fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
                }
            } else {
                final Fragment fragment = new StoryDetailFragment();
                try {
                    final Bundle arguments = new Bundle();
                    arguments.putParcelable("product", continueList.get(position));
                    Slide transition = new Slide();
                    transition.setSlideEdge(Gravity.RIGHT);
                    transition.setStartDelay(0L);
                    transition.setDuration(150L);
                    fragment.setArguments(arguments);
                    fragment.setEnterTransition(transition);
                    final FragmentManager manager = getParentFragmentManager();
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.main_frame, fragment);
                    transaction.hide(fragment);
                    transaction.show(fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
                }
            }
        }
    };

    /**
     * Every placeholder card opens SubscriptionNewFragment and passes the tapped placeholder under
     * "item"; its slug is the index it got in fillPlaceholders.
     */
    public ItemClickListener subscriptionClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position, String message) {
            final Fragment fragment = new SubscriptionNewFragment();
            try {
                Bundle arguments = new Bundle();
                arguments.putParcelable("item", defaultItems.get(position));
                Slide transition = new Slide();
                transition.setSlideEdge(Gravity.RIGHT);
                transition.setStartDelay(0L);
                transition.setDuration(150L);
                fragment.setArguments(arguments);
                fragment.setEnterTransition(transition);
                final FragmentManager manager = getParentFragmentManager();
                final FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(R.id.main_frame, fragment);
                transaction.hide(fragment);
                transaction.show(fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            } catch (IllegalStateException ex) {
                com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
            }
        }
    };

    /**
     * Same routing as newClickListener, indexing favoritesList.
     */
    public ItemClickListener favoritesClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position, String message) {
            if (isSerieOrConte(HomeFragment.this, favoritesList, position)) {
                final Fragment fragment = new SeriesFragment();
                try {
                    Bundle arguments = new Bundle();
                    arguments.putParcelable("hero", favoritesList.get(position));
                    Slide transition = new Slide();
                    transition.setSlideEdge(Gravity.RIGHT);
                    transition.setStartDelay(0L);
                    transition.setDuration(150L);
                    fragment.setArguments(arguments);
                    fragment.setEnterTransition(transition);
                    final FragmentManager manager = getParentFragmentManager();
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.main_frame, fragment);
                    transaction.hide(fragment);
                    transaction.show(fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
                }
            } else {
                final Fragment fragment = new StoryDetailFragment();
                try {
                    final Bundle arguments = new Bundle();
                    arguments.putParcelable("product", favoritesList.get(position));
                    Slide transition = new Slide();
                    transition.setSlideEdge(Gravity.RIGHT);
                    transition.setStartDelay(0L);
                    transition.setDuration(150L);
                    fragment.setArguments(arguments);
                    fragment.setEnterTransition(transition);
                    final FragmentManager manager = getParentFragmentManager();
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.main_frame, fragment);
                    transaction.hide(fragment);
                    transaction.show(fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
                }
            }
        }
    };

    /**
     * Same routing as newClickListener, indexing downloadList, which is not age-filtered, so
     * positions follow the stored download order.
     */
    public ItemClickListener downloadClickListener= new ItemClickListener() {
        @Override
        public void onItemClick(int position, String message) {
            if (isSerieOrConte(HomeFragment.this, downloadList, position)) {
                final Fragment fragment = new SeriesFragment();
                try {
                    Bundle arguments = new Bundle();
                    arguments.putParcelable("hero", downloadList.get(position));
                    Slide transition = new Slide();
                    transition.setSlideEdge(Gravity.RIGHT);
                    transition.setStartDelay(0L);
                    transition.setDuration(150L);
                    fragment.setArguments(arguments);
                    fragment.setEnterTransition(transition);
                    final FragmentManager manager = getParentFragmentManager();
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.main_frame, fragment);
                    transaction.hide(fragment);
                    transaction.show(fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
                }
            } else {
                final Fragment fragment = new StoryDetailFragment();
                try {
                    final Bundle arguments = new Bundle();
                    arguments.putParcelable("product", downloadList.get(position));
                    Slide transition = new Slide();
                    transition.setSlideEdge(Gravity.RIGHT);
                    transition.setStartDelay(0L);
                    transition.setDuration(150L);
                    fragment.setArguments(arguments);
                    fragment.setEnterTransition(transition);
                    final FragmentManager manager = getParentFragmentManager();
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.main_frame, fragment);
                    transaction.hide(fragment);
                    transaction.show(fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
                }
            }
        }
    };

    /**
     * Same routing as newClickListener, indexing readList.
     */
    public ItemClickListener readClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position, String message) {
            if (isSerieOrConte(HomeFragment.this, readList, position)) {
                Fragment fragment = new SeriesFragment();
                try {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("hero", readList.get(position));
                    Slide transition = new Slide();
                    transition.setSlideEdge(Gravity.RIGHT);
                    transition.setStartDelay(0L);
                    transition.setDuration(150L);
                    fragment.setArguments(bundle);
                    fragment.setEnterTransition(transition);
                    FragmentManager manager = getParentFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.main_frame, fragment);
                    transaction.hide(fragment);
                    transaction.show(fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
                }
            } else {
                Fragment fragment = new StoryDetailFragment();
                try {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("product", readList.get(position));
                    Slide transition = new Slide();
                    transition.setSlideEdge(Gravity.RIGHT);
                    transition.setStartDelay(0L);
                    transition.setDuration(150L);
                    fragment.setArguments(bundle);
                    fragment.setEnterTransition(transition);
                    FragmentManager manager = getParentFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.main_frame, fragment);
                    transaction.hide(fragment);
                    transaction.show(fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
                }
            }
        }
    };

    /**
     * Same routing as newClickListener; position indexes themeList, the list behind
     * recyclerRandomTheme's adapter.
     */
    public ItemClickListener themeClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position, String message1) {
            if (isSerieOrConte(HomeFragment.this, themeList, position)) {
                final Fragment fragment = new SeriesFragment();
                try {
                    Bundle arguments = new Bundle();
                    arguments.putParcelable("hero", themeList.get(position));
                    Slide transition = new Slide();
                    transition.setSlideEdge(Gravity.RIGHT);
                    transition.setStartDelay(0L);
                    transition.setDuration(150L);
                    fragment.setArguments(arguments);
                    fragment.setEnterTransition(transition);
                    final FragmentManager manager = getParentFragmentManager();
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.main_frame, fragment);
                    transaction.hide(fragment);
                    transaction.show(fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
                }
            } else {
                Fragment fragment = new StoryDetailFragment();
                try {
                    Bundle arguments = new Bundle();
                    arguments.putParcelable("product", themeList.get(position));
                    Slide transition = new Slide();
                    transition.setSlideEdge(Gravity.RIGHT);
                    transition.setStartDelay(0L);
                    transition.setDuration(150L);
                    fragment.setArguments(arguments);
                    fragment.setEnterTransition(transition);
                    final FragmentManager manager = getParentFragmentManager();
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.main_frame, fragment);
                    transaction.hide(fragment);
                    transaction.show(fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
                }
            }
        }
    };

    /**
     * Same routing as newClickListener, indexing listenAgainList.
     */
    public ItemClickListener listenAgainClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position, String message) {
            if (isSerieOrConte(HomeFragment.this, listenAgainList, position)) {
                final Fragment fragment = new SeriesFragment();
                try {
                    Bundle arguments = new Bundle();
                    arguments.putParcelable("hero", listenAgainList.get(position));
                    Slide transition = new Slide();
                    transition.setSlideEdge(Gravity.RIGHT);
                    transition.setStartDelay(0L);
                    transition.setDuration(150L);
                    fragment.setArguments(arguments);
                    fragment.setEnterTransition(transition);
                    final FragmentManager manager = getParentFragmentManager();
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.main_frame, fragment);
                    transaction.hide(fragment);
                    transaction.show(fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
                }
            } else {
                final Fragment fragment = new StoryDetailFragment();
                try {
                    final Bundle arguments = new Bundle();
                    arguments.putParcelable("product", listenAgainList.get(position));
                    Slide transition = new Slide();
                    transition.setSlideEdge(Gravity.RIGHT);
                    transition.setStartDelay(0L);
                    transition.setDuration(150L);
                    fragment.setArguments(arguments);
                    fragment.setEnterTransition(transition);
                    final FragmentManager manager = getParentFragmentManager();
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.main_frame, fragment);
                    transaction.hide(fragment);
                    transaction.show(fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
                }
            }
        }
    };

    /**
     * Opens ThemeFragment for the tapped Book under "theme"; the arguments are set after the
     * transition but before the fragment is added, as setArguments requires.
     */
    public ItemClickListener themeCategoryClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position, String message) {
            final Fragment fragment = new ThemeFragment();
            try {
                Slide transition = new Slide();
                transition.setSlideEdge(Gravity.RIGHT);
                transition.setStartDelay(0L);
                transition.setDuration(150L);
                fragment.setEnterTransition(transition);
                final FragmentManager manager = getParentFragmentManager();
                final FragmentTransaction transaction = manager.beginTransaction();
                Bundle arguments = new Bundle();
                arguments.putParcelable("theme", themeCategoryList.get(position));
                fragment.setArguments(arguments);
                transaction.add(R.id.main_frame, fragment);
                transaction.hide(fragment);
                transaction.show(fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            } catch (IllegalStateException ex) {
                com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
            }
        }
    };

    /**
     * Same routing as newClickListener, indexing selectionList.
     */
    public ItemClickListener selectionClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position, String message) {
            if (isSerieOrConte(HomeFragment.this, selectionList, position)) {
                final Fragment fragment = new SeriesFragment();
                try {
                    Bundle arguments = new Bundle();
                    arguments.putParcelable("hero", selectionList.get(position));
                    Slide transition = new Slide();
                    transition.setSlideEdge(Gravity.RIGHT);
                    transition.setStartDelay(0L);
                    transition.setDuration(150L);
                    fragment.setArguments(arguments);
                    fragment.setEnterTransition(transition);
                    final FragmentManager manager = getParentFragmentManager();
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.main_frame, fragment);
                    transaction.hide(fragment);
                    transaction.show(fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
                }
            } else {
                final Fragment fragment = new StoryDetailFragment();
                try {
                    final Bundle arguments = new Bundle();
                    arguments.putParcelable("product", selectionList.get(position));
                    Slide transition = new Slide();
                    transition.setSlideEdge(Gravity.RIGHT);
                    transition.setStartDelay(0L);
                    transition.setDuration(150L);
                    fragment.setArguments(arguments);
                    fragment.setEnterTransition(transition);
                    final FragmentManager manager = getParentFragmentManager();
                    final FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.main_frame, fragment);
                    transaction.hide(fragment);
                    transaction.show(fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    com.welvavia.app.utils.Snippets.logError("ex:", ex, "IllegalStateException");
                }
            }
        }
    };


    /**
     * Returns the same layout that onCreateView inflates directly.
     */
    @Override
    public int getLayoutResId() {
        return R.layout.home_frg;
    }
}
