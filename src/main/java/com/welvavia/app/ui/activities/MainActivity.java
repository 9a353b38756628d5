/*
 * Launcher screen whose onCreate stores itself, prefs and the files directory in statics, connects
 * billing, requests the price and prepares the home fragment; fetchGenres and fetchGenreProgress
 * then queue the content requests, and their listeners store the answers. The public statics hold
 * content lists, player state and the download queue, and PlaybackActivity, ContentRepository and
 * the listeners share them, so this activity must exist before those run. Playback goes from
 * playStories to PlaybackActivity and the player, progressRunnable checks once a second to move
 * on, and saveProgress stores the seconds heard.
 */
package com.welvavia.app.ui.activities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.welvavia.app.R;
import com.welvavia.app.utils.StoryApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.MessageListener;
import app.content.AuthStringRequest;
import app.content.ContentRepository;
import app.content.JsonStringRequest;
import app.content.MainBillingListener;
import app.content.MainErrorListener;
import app.content.UserProgressErrorListener;
import app.content.MainErrorViewListener;
import app.content.PlaybackActivity;
import app.content.SplashScreenResponseListener;
import app.content.SubscriptionPriceListener;
import app.content.UserProgressResponseListener;
import app.model.Book;
import app.model.CharacterInfo;
import app.model.Hero;
import app.model.Story;
import app.prefs.AppPreferences;
import app.prefs.AppUtils;
import app.ui.fragments.HomeFragment;

/**
 * The launcher: shows the splash, loads the price and the content, then hosts the screens in
 * main_frame. Its static state is shared with the screens and the content helpers.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    public static final String PRICE_URL = "https://shop.example/wp-json/wc/v3/products/794";
    public static final String GENRES_URL = "https://api.example/wp-json/sdr/v1/genres";
    public static final String PROGRESS_URL = "https://api.example/wp-json/sdr/v1/genre/progress/u/";
    public static final String SUBSCRIPTION_URL = "https://stories.example/wp-json/sdr/v1/customer/subscriptions/";
    /**
     * The product id queried as a subscription when a purchase starts.
     */
    public static final String SUBSCRIPTION_SKU = "abonnement_mensuel";
    public static final String CDN_URL = "https://cdn.example/";

    /**
     * Set in onCreate; the static helpers here (fetchGenres, saveProgress, progressRunnable) read
     * it, so they need an activity created first.
     */
    public static AppPreferences prefs;
    /**
     * The most recently created activity; progressRunnable calls playStories on it to start the
     * next story.
     */
    public static MainActivity mainInstance;
    /**
     * handlePurchases casts this to HomeFragment, so it must stay one.
     */
    public static Fragment homeFragment;
    public static MessageListener eventLogger;

    // Content lists, filled by ContentRepository or loaded by StartupActivity.
    public static ArrayList<Book> parsedTerms = new ArrayList<>();
    public static ArrayList<Book> parsedRootTerms = new ArrayList<>();
    public static List<Book> terms = new ArrayList<>();
    public static List<Book> rootTerms = new ArrayList<>();
    public static ArrayList<Book> randomThemePool = new ArrayList<>();
    public static ArrayList<Book> themes = new ArrayList<>();
    public static String randomThemeTitle;
    public static ArrayList<Story> newStories = new ArrayList<>();
    public static ArrayList<Story> randomThemeStories = new ArrayList<>();
    public static ArrayList<Story> highlightStories = new ArrayList<>();
    public static ArrayList<Story> storiesWithPlays = new ArrayList<>();
    public static ArrayList<Story> seriesStories = new ArrayList<>();
    public static ArrayList<Story> allStories = new ArrayList<>();
    public static ArrayList<Story> trialStories = new ArrayList<>();
    public static ArrayList<Story> topMobileStories = new ArrayList<>();
    public static ArrayList<Story> standaloneStories = new ArrayList<>();
    public static ArrayList<Story> selectionStories = new ArrayList<>();
    public static ArrayList<Story> storiesToRead = new ArrayList<>();
    public static List<Hero> heroes = new ArrayList<>();
    public static ArrayList<CharacterInfo> sagaCharacters = new ArrayList<>();
    public static ArrayList<Story> playedStories = new ArrayList<>();
    public static ArrayList<Story> savedPlayedStories = new ArrayList<>();
    public static ArrayList<Story> savedDownloads = new ArrayList<>();
    public static String savedTheme;
    public static String currentEpisode = "";
    public static String episodeCount;

    // Playback and download state.
    public static Story currentStory;
    public static List<Story> currentStories = new ArrayList<>();
    public static String queueDownload = "0";
    public static ArrayList<Story> downloadedStories = new ArrayList<>();
    /**
     * One array of file names per loadTrack call, at the same index as its story in
     * downloadedStories; downloadGroup picks the array and downloadIndex the file in it.
     */
    public static ArrayList<String[]> downloadFileNames = new ArrayList<>();
    public static int downloadGroup;
    public static int downloadIndex;
    public static ArrayList<Story> offlineStories = new ArrayList<>();
    public static File filesDir;
    public static MediaPlayer currentPlayer;
    public static MediaPlayer[] trackPlayers;
    /**
     * Raw list: prepareCurrentTrack turns each entry into a string with String.valueOf and appends
     * it to CDN_URL.
     */
    public static ArrayList trackUrls = new ArrayList<String>();
    /**
     * Track lengths in seconds, parallel to trackUrls; progressRunnable compares them with the
     * player's milliseconds and saveProgress adds them up.
     */
    public static ArrayList<Integer> trackDurations = new ArrayList<>();
    /**
     * Index into trackUrls and trackDurations of the track now prepared or playing.
     */
    public static int trackIndex;
    public static int totalSeconds;
    public static int seekOffset;
    public static boolean autoStart;
    public static View playIcon;
    public static View stopIcon;
    public static View blackSheet;
    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that first loads
     * this class; that thread must have one, normally the main thread.
     */
    public static Handler progressHandler = new Handler();
    /**
     * Runs each second while a track plays: a track ends at its listed duration (shorter than the
     * file for a preview) or at the end of its file; the next track then plays, and after the last
     * one the next story when continuous play is on.
     */
    public static Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // No player, or an index past the durations, ends the checks without posting again.
            if (currentPlayer == null || trackIndex >= trackDurations.size()) {
                return;
            }
            // Example: a track listed at 30 seconds is checked again each second while it plays
            // and its position is under 30000 ms; a player that has stopped, or the 30-second
            // mark, counts as the end.
            if (currentPlayer.isPlaying() && currentPlayer.getCurrentPosition() < trackDurations.get(trackIndex) * 1000) {
                progressHandler.postDelayed(this, 1000);
                return;
            }
            // trackIndex moves first, so starting playback again works on the next track.
            if (trackIndex + 1 < trackUrls.size()) {
                trackIndex++;
                resumePlayback();
                return;
            }
            // After the last track, playback stops and the heard seconds are saved before any next
            // story is chosen.
            PlaybackActivity.stopAndReport();
            saveProgress(new Runnable() {
                @Override
                public void run() {
                    // Example: counter 2 with five stories gives next 3, which plays; counter 4
                    // gives 5, which is not under 5, so playback ends there.
                    int next = prefs.getCounterStorySaga() + 1;
                    if (prefs.getContinious() && next < currentStories.size()) {
                        // The counter is stored before playStories because playStories reads it to
                        // pick the story.
                        prefs.setCounterStorySaga(next);
                        Story story = currentStories.get(next);
                        try {
                            // By day the story's cover holds its track JSON, by night its link.
                            mainInstance.playStories(prefs.getDayNight().equalsIgnoreCase("day") ? story.cover : story.link, currentStories);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    };
    /** The data source currentPlayer was last prepared with. */
    public static String preparedSource;

    public BillingClient billingClient;
    public String category;
    public String title;
    public String description;
    public String price;
    public TextView categoryView;
    public TextView titleView;
    public TextView descriptionView;
    public ImageView coverImageView;
    public View searchImageView;
    public View themeImageView;
    public View drawerMain;
    public View errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // These statics are set before anything else, because the listeners and static helpers
        // started below read them.
        mainInstance = this;
        prefs = new AppPreferences(this);
        filesDir = getFilesDir();

        categoryView = findViewById(R.id.categoryView);
        titleView = findViewById(R.id.titleView);
        descriptionView = findViewById(R.id.descriptionView);
        coverImageView = findViewById(R.id.coverImageView);
        searchImageView = findViewById(R.id.searchImageView);
        themeImageView = findViewById(R.id.themeImageView);
        drawerMain = findViewById(R.id.drawerMain);
        errorView = findViewById(R.id.errorView);
        playIcon = findViewById(R.id.playIcon);
        stopIcon = findViewById(R.id.stopIcon);
        blackSheet = findViewById(R.id.blackSheet);
        // Play and stop taps go straight to the static playback controls.
        playIcon.setOnClickListener(v -> resumePlayback());
        stopIcon.setOnClickListener(v -> pausePlayback());

        // The sign-in and sign-up screens pass their flags on to the home screen.
        homeFragment = new HomeFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("isLoginAction", getIntent().getBooleanExtra("isLoginAction", false));
        arguments.putBoolean("is_subscription_purchase_no_account",
                getIntent().getBooleanExtra("is_subscription_purchase_no_account", false));
        homeFragment.setArguments(arguments);

        // The Billing library will not build the client without enablePendingPurchases;
        // setListener sends every purchase update to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new MainBillingListener(this));

        // The price request goes first; SubscriptionPriceListener receives the answer and
        // MainErrorViewListener any failure. Every request in this file is queued under the same
        // tag.
        StoryApplication.getInstance().addToRequestQueue(new AuthStringRequest(this, Request.Method.GET, PRICE_URL,
                new SubscriptionPriceListener(this), new MainErrorViewListener(this)), "string_req_pos");
    }

    /**
     * Asks for the content JSON; its listener stores it and goes on with the splash screen. Content
     * stored less than a day ago is handed to the listener without a request.
     */
    public static void fetchGenres(MainActivity activity) {
        // The stamp is kept as a string of seconds since the epoch; empty means content was never
        // stored.
        String stamp = prefs.prefs.getString("timestamp_json_download", "");
        // The empty checks come first, so parseLong never sees an empty stamp. Example: stamp
        // "1000" keeps the stored JSON in use while the current second is below 87400.
        if (!prefs.getKeyJsonData1().isEmpty() && !stamp.isEmpty()
                && System.currentTimeMillis() / 1000 < Long.parseLong(stamp) + 86400L) {
            // Stored content takes the same path as a network answer, by calling the listener
            // directly.
            new SplashScreenResponseListener(activity).onResponse(prefs.getKeyJsonData1());
            return;
        }
        StoryApplication.getInstance().addToRequestQueue(new JsonStringRequest(activity, Request.Method.GET, GENRES_URL,
                new SplashScreenResponseListener(activity), new MainErrorListener(activity)), "string_req_pos");
    }

    /** Asks for the likes of the user; the listener stores them. */
    public static void fetchGenreProgress(MainActivity activity, String userId) {
        StoryApplication.getInstance().addToRequestQueue(new StringRequest(Request.Method.GET, PROGRESS_URL + userId,
                new UserProgressResponseListener(activity), new UserProgressErrorListener(activity)), "string_req_pos");
    }

    /** The server answered the content request with an error: the error view shows. */
    public static void onServerError(MainActivity activity) {
        activity.errorView.setVisibility(View.VISIBLE);
    }

    /** Clears the lists that parseContent fills without resetting. */
    public static void prepareParsing() {
        // A new list is assigned, so anything still holding the old list keeps its old items.
        highlightStories = new ArrayList<>();
    }

    /** The term list without repeats: the first term of each term id is kept. */
    public static ArrayList<Book> filterBooks(List<Book> books) {
        // Duplicates are judged by bookId alone.
        return AppUtils.distinctBy(books, book -> book.bookId);
    }

    /** The theme terms without repeats, in alphabetical order. */
    public static ArrayList<Book> sortThemes(ArrayList<Book> books) {
        ArrayList<Book> result = filterBooks(books);
        // String.valueOf turns a null genre into the text "null", so sorting never throws; case is
        // ignored, and since the sort is stable, "abc" and "Abc" keep their order.
        Collections.sort(result, (a, b) -> String.valueOf(a.genre).compareToIgnoreCase(String.valueOf(b.genre)));
        return result;
    }

    /** The story list without repeats: the first story of each id is kept. */
    public ArrayList<Story> filterList(List<Story> stories) {
        // Two stories count as repeats when their slugs match, whatever their other fields.
        return AppUtils.distinctBy(stories, story -> story.slug);
    }

    // ---- Playback and downloads ----

    /**
     * Plays the track JSON ({"tracks":[..],"durations":[..]}) of the story at counter_story_saga of
     * items. The play options pass the first story's JSON: the story at the counter then plays its
     * own cover (or link).
     */
    public void playStories(String trackJson, List<Story> items) throws JSONException {
        // Stored first, because progressRunnable later picks the next story from this list.
        currentStories = items;
        int index = prefs.getCounterStorySaga();
        // A counter out of range falls back to the first story: counter 7 with three stories plays
        // story 0. An empty list throws IndexOutOfBoundsException.
        currentStory = items.get(index >= 0 && index < items.size() ? index : 0);
        // Only the first story's JSON is swapped for the chosen story's; any other JSON is played
        // as passed.
        if (trackJson.equals(items.get(0).cover)) {
            trackJson = currentStory.cover;
        } else if (trackJson.equals(items.get(0).link)) {
            trackJson = currentStory.link;
        }
        // Parsed only so that malformed JSON throws JSONException before prefs or the player are
        // touched.
        new JSONObject(trackJson);
        // The preview gate of loadTracks spares the trial stories.
        prefs.editor.putBoolean("is_trial", currentStory.highlighted).commit();
        PlaybackActivity.loadTracks(trackJson);
        if (currentPlayer == null) {
            currentPlayer = new MediaPlayer();
        }
        // Clearing the prepared source forces a reload even when the new track's source matches
        // the old one.
        preparedSource = null;
        resumePlayback();
    }

    /**
     * Prepares currentPlayer with the track at trackIndex: the downloaded file, or the server's. A
     * track already prepared is left as it is, so a resume goes on where it paused.
     */
    public static void prepareCurrentTrack() throws JSONException {
        // A missing track is reported as a JSONException, the one exception type the callers of
        // this method handle.
        if (trackUrls == null || trackUrls.size() <= trackIndex) {
            throw new JSONException("no track " + trackIndex);
        }
        String name = String.valueOf(trackUrls.get(trackIndex));
        String suffix = prefs.getDayNight().equalsIgnoreCase("day") ? "Day" : "Night";
        // Example: category "saga", track 2, night mode looks for saga2Night.mp3 in the app's
        // files directory.
        File local = new File(filesDir, currentStory.category + trackIndex + suffix + ".mp3");
        // The streamed URL goes through rewrite as well, because MediaPlayer does not use the
        // Volley queue.
        String source = local.exists() ? local.getPath() : StoryApplication.rewrite(CDN_URL + name);
        if (source.equals(preparedSource)) {
            return;
        }
        preparedSource = source;
        try {
            currentPlayer.reset();
            currentPlayer.setDataSource(source);
            // prepare is synchronous and blocks the calling thread until the source is ready,
            // which for a remote file includes network time.
            currentPlayer.prepare();
        } catch (Exception e) {
            preparedSource = null;
            throw new JSONException(e.toString());
        }
    }

    /** Play: the current track starts (or goes on) and the progress checks run. */
    public static void resumePlayback() {
        PlaybackActivity.startPlayback();
        progressHandler.removeCallbacks(progressRunnable);
        progressHandler.postDelayed(progressRunnable, 1000);
    }

    /** Pause: the stats go to the server and the seconds heard are saved with the story. */
    public static void pausePlayback() {
        PlaybackActivity.stopAndReport();
        saveProgress(null);
    }

    /**
     * Saves the seconds heard so far (the tracks before trackIndex and the player's position) with
     * currentStory in the played list, then runs next, if any, on the main thread.
     */
    public static void saveProgress(final Runnable next) {
        // Example: trackIndex 2, durations 30 and 45 before it, position 12500 ms: 12 + 30 + 45 =
        // 87 seconds.
        int seconds = currentPlayer.getCurrentPosition() / 1000;
        for (int i = 0; i < trackIndex; i++) {
            seconds += trackDurations.get(i);
        }
        // next runs only from onPostExecute, so a following story starts after the save is done.
        new ContentRepository.PlayedSaveTask() {
            @Override
            public void onPostExecute(String result) {
                if (next != null) {
                    next.run();
                }
            }
        }.execute(seconds);
    }

    /**
     * Downloads the files of the story's track JSON, one group per track JSON, one file at a time.
     * The files are named after day_night while they download, so the JSON of that mode is the one
     * fetched (cover by day, link by night); the task then fetches the other mode's.
     */
    public void loadTrack(String trackJson, Story story) {
        trackJson = prefs.getDayNight().equalsIgnoreCase("day") ? story.cover : story.link;
        try {
            JSONArray tracks = new JSONObject(trackJson).getJSONArray("tracks");
            String[] names = new String[tracks.length()];
            for (int i = 0; i < names.length; i++) {
                names[i] = tracks.getString(i);
            }
            // Story and names are added together, which keeps the two lists at matching indexes.
            downloadedStories.add(story);
            downloadFileNames.add(names);
            // If a download is already running, the new group stays queued; a story with no tracks
            // is queued but starts nothing.
            if (names.length > 0 && !prefs.prefs.getBoolean("is_downloading", false)) {
                downloadIndex = 0;
                // The group just added is the last one.
                downloadGroup = downloadFileNames.size() - 1;
                new ContentRepository().new DownloadTask().execute(names[0]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ---- Subscription ----

    /** Starts the purchase of the monthly subscription. */
    public void startSubscriptionPurchase() {
        List<String> skus = new ArrayList<>();
        skus.add(SUBSCRIPTION_SKU);
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus)
                .setType(BillingClient.SkuType.SUBS).build(), (result, details) -> {
            // A failure or an empty answer ends here with nothing shown; only the first details
            // entry is used.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && details != null && !details.isEmpty()) {
                SkuDetails sku = details.get(0);
                billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(sku).build());
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Any other response code, such as a user cancel, is ignored.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases);
        }
    }

    /** A bought subscription: acknowledged, switched on here and on the server, and shown on the home screen. */
    public void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // Only completed purchases count; pending ones are skipped.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            // Play requires each purchase to be acknowledged; the result of that call is not used.
            if (!purchase.isAcknowledged()) {
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build(), r -> { });
            }
            // Runs once per purchased entry, so two purchases post the server update twice.
            prefs.setSubscription(true);
            updateSubscription(prefs.getUserId(), true);
            // The home screen, when shown, opens the sections kept for subscribers.
            if (homeFragment != null && homeFragment.getView() != null) {
                ((HomeFragment) homeFragment).reloadData();
            }
        }
    }

    /** Tells the server whether the user's subscription is active. */
    public void updateSubscription(final String userId, final boolean active) {
        // Volley sends getParams as the form-encoded POST body: active=1 or active=0.
        StoryApplication.getInstance().addToRequestQueue(new StringRequest(Request.Method.POST, SUBSCRIPTION_URL + userId,
                response -> Log.d("MainActivity", "updateSubscription: " + response),
                error -> Log.e("MainActivity", "updateSubscription: " + error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("active", active ? "1" : "0");
                return params;
            }
        }, "string_req_pos");
    }

    /** Reads the user's profile and subscription from the server again. */
    public void refreshUserData(String userId) {
        StoryApplication.getInstance().addToRequestQueue(new StringRequest(Request.Method.GET, SUBSCRIPTION_URL + userId,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        // Any other status leaves the stored subscription and name as they were.
                        if (json.getString("status").equalsIgnoreCase("200 OK")) {
                            JSONObject user = json.getJSONObject("user");
                            // The subscription is saved before the name is read, so an answer
                            // without display_name still updates the subscription before the
                            // JSONException.
                            prefs.setSubscription(user.getJSONObject("subscription").getBoolean("active"));
                            prefs.setUserName(user.getString("display_name"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> Log.e("MainActivity", "refreshUserData: " + error)), "string_req_pos");
    }
}
