/*
 * Drives the story screens end to end against the server: the detail screen, the player and its
 * stats, series play, likes, the story text, downloads, the rating screen, and the Parcel form of
 * stories and books. Tests tap rows and buttons on real views. They use waitFor, which runs the
 * main looper until Volley answers arrive, or idle, which moves only the looper clock so the
 * player advances through tracks. Player checks compare ShadowMediaPlayer's data source with a
 * server URL or a file path. freshProcess resets the static player and lists before each test,
 * since these otherwise carry over between tests.
 */
package com.welvavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.welvavia.app.ServerRule.prefs;
import static com.welvavia.app.ServerRule.launchHome;

import android.net.ConnectivityManager;
import android.os.Parcel;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvavia.app.ui.activities.MainActivity;
import com.welvavia.app.ui.fragments.SubscriptionNewFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import androidx.appcompat.app.AlertDialog;

import app.model.Book;
import app.model.Story;
import app.ui.fragments.HomeFragment;
import app.ui.fragments.ModalFragment;
import app.ui.fragments.PlayOptionsFragment;
import app.ui.fragments.RatingFragment;
import app.ui.fragments.SeriesFragment;
import app.ui.fragments.StoryDetailFragment;
import app.ui.fragments.StoryTextFragment;

/** Issue 6: the story detail, the player, the text, the downloads and the rating screen. */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {

    /**
     * Zéphyr's story, slug 401, plays for a guest as a trial; Bruno's, slug 102, gives a guest the
     * subscription screen.
     */
    private static final String ZEPHYR = "Zéphyr et la montagne de glace";
    private static final String BRUNO = "Bruno et le pot de miel";

    @Rule
    public ServerRule rule = new ServerRule();

    @Before
    public void freshProcess() {
        // The app's static state outlives an activity; each test starts as a new process would.
        MainActivity.currentPlayer = null;
        MainActivity.eventLogger = null;
        MainActivity.offlineStories = new ArrayList<>();
        // Every media source reports 600 000 ms, which is 10 minutes, and no preparation delay.
        // Tracks therefore never end on their own within a test unless the test sets a shorter
        // duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
    }

    @Test
    public void detailShowsTheStoryAndBackOrSwipeReturns() {
        MainActivity activity = launchHome();
        StoryDetailFragment detail = openStory(activity, ZEPHYR);
        View root = detail.requireView();
        assertEquals(ZEPHYR, text(root, R.id.tv_episodename));
        assertEquals("8+", text(root, R.id.img_multiitems));
        assertTrue(text(root, R.id.tv_summary).startsWith("Zéphyr doit traverser la montagne de glace"));
        assertTrue(texts(root.findViewById(R.id.recyclerView_tag)).containsAll(List.of("La peur du noir", "Le voyage")));
        // The cover image request shows that the detail loaded its picture from the server.
        ServerRule.waitFor(() -> rule.server.requests().contains("GET /images/conte-401.png"));
        // The related stories (first tag: "La peur du noir") come in age rows after the loader.
        ServerRule.waitFor(() -> root.findViewById(R.id.loader_view).getVisibility() == View.GONE);
        // This file's texts skips empty and hidden views, so each row yields exactly age, title
        // and hero.
        assertEquals(List.of("3+", "Lila et la nuit étoilée", "Lila"), texts(root.findViewById(R.id.recyclerView_3_5)));
        assertEquals(List.of("8+", "Le secret du phare", "Inès"), texts(root.findViewById(R.id.recyclerView_8_plus)));
        // The 6-7 row has nothing to show and must be hidden.
        assertEquals(View.GONE, root.findViewById(R.id.recyclerView_6_7).getVisibility());

        click(detail, R.id.backImageView);
        waitTop(activity, HomeFragment.class);

        // The detail is opened again because back removed the first one; a rightward swipe must
        // then close it as back did.
        detail = openStory(activity, ZEPHYR);
        swipeRight(detail.requireView().findViewById(R.id.nestedScrollView));
        waitTop(activity, HomeFragment.class);
    }

    @Test
    public void trialStoryPlaysForAGuestWithPauseResumeAndStats() {
        MainActivity activity = launchHome();
        StoryDetailFragment detail = openStory(activity, ZEPHYR);
        click(detail, R.id.img_play);
        // For a guest on a trial story, play opens the modal rather than the subscription screen.
        click(waitTop(activity, ModalFragment.class), R.id.ecouterBtn);
        ServerRule.waitFor(() -> MainActivity.currentPlayer != null && MainActivity.currentPlayer.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stopIcon).getVisibility());
        assertPlaying("/audio/401/jour-0.mp3");
        // The intro ends at its listed 30 s; the story track of a trial story is not cut at 30 s.
        idle(31);
        assertPlaying("/audio/401/jour-1.mp3");
        // 40 s more: the story track passes 30 s and must still be playing.
        idle(40);
        assertPlaying("/audio/401/jour-1.mp3");

        activity.findViewById(R.id.stopIcon).performClick();
        assertFalse(MainActivity.currentPlayer.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playIcon).getVisibility());
        // Stopping sends exactly one stats post.
        ServerRule.waitFor(() -> rule.server.stats().size() == 1);
        JsonObject stats = JsonParser.parseString(rule.server.stats().get(0)).getAsJsonObject()
                .getAsJsonArray("stats").get(0).getAsJsonObject();
        assertEquals("401", stats.get("genreID").getAsString());
        assertEquals("audio/401/jour-1.mp3", stats.get("songFilename").getAsString());
        assertEquals(540, stats.get("songDuration").getAsInt());
        // 40 or 41 s into the story track, by when the 1 s progress check moved past the intro.
        assertTrue(stats.get("songProgress").getAsString().matches("00\\.00\\.4[01]"));

        // The position is saved so the resume can be checked not to restart the track.
        int pausedAt = MainActivity.currentPlayer.getCurrentPosition();
        activity.findViewById(R.id.playIcon).performClick();
        ServerRule.waitFor(() -> MainActivity.currentPlayer.isPlaying());
        assertPlaying("/audio/401/jour-1.mp3");
        assertTrue(MainActivity.currentPlayer.getCurrentPosition() >= pausedAt);
    }

    @Test
    public void statsThatFailToReachTheServerAreSentWithTheNextStop() {
        // Every stats post fails until clearFailures is called.
        rule.server.failPath("/wp-json/app/v1/genres/stats", 500);
        MainActivity activity = launchHome();
        click(openStory(activity, ZEPHYR), R.id.img_play);
        click(waitTop(activity, ModalFragment.class), R.id.ecouterBtn);
        ServerRule.waitFor(() -> MainActivity.currentPlayer != null && MainActivity.currentPlayer.isPlaying());
        activity.findViewById(R.id.stopIcon).performClick();
        // The failed post was still made exactly once.
        ServerRule.waitFor(() -> rule.count("POST /wp-json/app/v1/genres/stats") == 1);
        // The failed stats stay in play_json until they can be sent.
        assertTrue(prefs().getString("play_json", "").contains("\"genreID\":\"401\""));

        rule.server.clearFailures();
        activity.findViewById(R.id.playIcon).performClick();
        ServerRule.waitFor(() -> MainActivity.currentPlayer.isPlaying());
        activity.findViewById(R.id.stopIcon).performClick();
        ServerRule.waitFor(() -> rule.server.stats().size() == 1);
        // The one recorded body carries two entries: the saved stats and this stop's.
        assertEquals(2, JsonParser.parseString(rule.server.stats().get(0)).getAsJsonObject().getAsJsonArray("stats").size());
        // The default "-" keeps a missing key from passing; after the send the saved stats must be
        // empty.
        ServerRule.waitFor(() -> prefs().getString("play_json", "-").isEmpty());
    }

    @Test
    public void seriesPlaysOnThenReplaysFromThePlayOptions() {
        subscribe();
        // Every file lasts 2 s here, so a story's three tracks end quickly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2_000, 0));
        MainActivity activity = launchHome();
        // Series open from the row item's container view, not from a card view.
        tapRow(activity, R.id.recyclerView_series, "Pico et Nina", R.id.container);
        Fragment series = waitTop(activity, SeriesFragment.class);
        // Tapped before the episode list is built, continuous play does nothing yet.
        click(series, R.id.selectContiniousPlayBtn);
        // One second of looper time lets the episode list be built before the second tap.
        idle(1);
        click(series, R.id.selectContiniousPlayBtn);
        ServerRule.waitFor(() -> MainActivity.currentPlayer != null && MainActivity.currentPlayer.isPlaying());
        assertPlaying("/audio/301/jour-0.mp3");
        // Continuous play: after the first episode's tracks, the second episode plays.
        ServerRule.waitFor(() -> playing("/audio/302/jour-0.mp3"));
        activity.findViewById(R.id.stopIcon).performClick();
        // Stopping leaves two recorded stats bodies in all.
        ServerRule.waitFor(() -> rule.server.stats().size() == 2);

        // Later the app starts again: the series offers to go on where the user stopped.
        activity = launchHome();
        tapRow(activity, R.id.recyclerView_series, "Pico et Nina", R.id.container);
        series = waitTop(activity, SeriesFragment.class);
        idle(1);
        click(series, R.id.selectContiniousPlayBtn);
        // rePlayAtBtn takes the offer to go on from the episode where playing stopped, so the
        // second episode plays.
        click(waitTop(activity, PlayOptionsFragment.class), R.id.rePlayAtBtn);
        ServerRule.waitFor(() -> playing("/audio/302/jour-0.mp3"));
    }

    @Test
    public void likeAndUnlikeReachTheServer() {
        signIn();
        MainActivity activity = launchHome();
        StoryDetailFragment detail = openStory(activity, ZEPHYR);
        // Drawables are compared by the resource id they were created from.
        ImageView heart = detail.requireView().findViewById(R.id.like_heart);
        assertEquals(R.drawable.unlike_heart_icon, shadowOf(heart.getDrawable()).getCreatedFromResId());

        heart.performClick();
        // The icon changes at once, before the server answers.
        assertEquals(R.drawable.heart_filled, shadowOf(heart.getDrawable()).getCreatedFromResId());
        ServerRule.waitFor(() -> rule.server.likes("7").contains("401"));
        // The stored likes in preferences are updated as well.
        ServerRule.waitFor(() -> prefs().getString("progression_user", "").contains("401"));

        heart.performClick();
        assertEquals(R.drawable.unlike_heart_icon, shadowOf(heart.getDrawable()).getCreatedFromResId());
        ServerRule.waitFor(() -> !rule.server.likes("7").contains("401"));
        // Only 401 was removed; the user's other like stays on the server.
        assertTrue(rule.server.likes("7").contains("201"));
    }

    @Test
    public void readShowsTheStoryText() {
        subscribe();
        MainActivity activity = launchHome();
        click(openStory(activity, BRUNO), R.id.img_play);
        ModalFragment modal = waitTop(activity, ModalFragment.class);
        // A subscriber gets the read button in the modal.
        assertEquals(View.VISIBLE, modal.requireView().findViewById(R.id.lireBtn).getVisibility());
        click(modal, R.id.lireBtn);
        StoryTextFragment reader = waitTop(activity, StoryTextFragment.class);
        assertEquals(BRUNO, text(reader.requireView(), R.id.textView3));
        ServerRule.waitFor(() -> text(reader.requireView(), R.id.textView42).startsWith("Il était une fois un ourson nommé Bruno."));
        // The text came from a POST with the story's slug as genre_id in the query string.
        assertTrue(rule.server.requests().contains("POST /wp-json/sdr/v1/storytext/?genre_id=102"));
    }

    @Test
    public void downloadListsTheStoryAndDeleteRemovesIt() {
        subscribe();
        // Granted up front so that no permission request interrupts the download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        MainActivity activity = launchHome();
        StoryDetailFragment detail = openStory(activity, ZEPHYR);
        click(detail, R.id.img_play);
        ModalFragment modal = waitTop(activity, ModalFragment.class);
        assertEquals(View.VISIBLE, modal.requireView().findViewById(R.id.downloadBtn).getVisibility());
        click(modal, R.id.downloadBtn);
        waitTop(activity, StoryDetailFragment.class);
        File dir = activity.getFilesDir();
        // The day playlist (3 tracks) and the night playlist (5 tracks).
        ServerRule.waitFor(() -> new File(dir, ZEPHYR + "2Day.mp3").exists() && new File(dir, ZEPHYR + "4Night.mp3").exists()
                && !prefs().getBoolean("is_downloading", true));
        // The delete icon appears once the detail knows the story is downloaded.
        ServerRule.waitFor(() -> detail.requireView().findViewById(R.id.img_delete).getVisibility() == View.VISIBLE);
        assertTrue(prefs().getString("download", "").contains("\"slug\":\"401\""));

        swipeRight(detail.requireView().findViewById(R.id.nestedScrollView));
        waitTop(activity, HomeFragment.class);
        // The finished-download icon's reset, 2 s later, finds the detail screen gone.
        idle(3);
        // The download row on home lists the story once home is back on top.
        ServerRule.waitFor(() -> texts(activity.findViewById(R.id.recyclerView_download)).contains(ZEPHYR));

        // Offline, the downloaded story still plays, from its files.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // This time the story is opened from the download row, not the new-stories row.
        StoryDetailFragment again = openStory(activity, R.id.recyclerView_download, ZEPHYR);
        click(again, R.id.img_play);
        click(waitTop(activity, ModalFragment.class), R.id.ecouterBtn);
        ServerRule.waitFor(() -> MainActivity.currentPlayer != null && MainActivity.currentPlayer.isPlaying());
        // The first day track plays from the local file, not from a server URL.
        assertEquals(DataSource.toDataSource(new File(dir, ZEPHYR + "0Day.mp3").getPath()), shadowOf(MainActivity.currentPlayer).getDataSource());
        activity.findViewById(R.id.stopIcon).performClick();

        // The delete asks for confirmation; the dialog's positive button carries it out.
        click(again, R.id.img_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Every file whose name starts with the title must be gone.
        ServerRule.waitFor(() -> dir.list((d, name) -> name.startsWith(ZEPHYR)).length == 0);
        assertFalse(prefs().getString("download", "").contains("\"slug\":\"401\""));
        assertEquals(View.GONE, again.requireView().findViewById(R.id.img_delete).getVisibility());
        // Deleted, it needs the network again.
        click(again, R.id.img_play);
        // With no network and no files, play shows the network error dialog and the detail stays
        // on top.
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.network_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(StoryDetailFragment.class, top(activity).getClass());
    }

    @Test
    public void ratingScreenOpensAndCloses() {
        signIn();
        MainActivity activity = launchHome();
        StoryDetailFragment detail = openStory(activity, ZEPHYR);
        click(detail, R.id.menuImageView);
        // notationBtn sits in the menu that menuImageView opens, so the two clicks must come in
        // this order.
        click(detail, R.id.notationBtn);
        RatingFragment rating = waitTop(activity, RatingFragment.class);
        ((RatingBar) rating.requireView().findViewById(R.id.ratingBar)).setRating(5);
        // A five-star rating leads to the thanks title and the store button.
        click(rating, R.id.validateBtn);
        assertEquals("Mille mercis !", text(rating.requireView(), R.id.titleTextView));
        assertEquals(View.VISIBLE, rating.requireView().findViewById(R.id.playStoreBtn).getVisibility());
        click(rating, R.id.closeBtnModal);
        assertEquals(ZEPHYR, text(waitTop(activity, StoryDetailFragment.class).requireView(), R.id.tv_episodename));
    }

    @Test
    public void relatedStoryOpensAndPlaysItsOwnTracks() {
        MainActivity activity = launchHome();
        StoryDetailFragment detail = openStory(activity, ZEPHYR);
        View root = detail.requireView();
        ServerRule.waitFor(() -> root.findViewById(R.id.loader_view).getVisibility() == View.GONE);
        // Tapping a related card shows the other story in this same detail fragment, so root is
        // read again rather than waiting for a new fragment.
        tapRow(root.findViewById(R.id.recyclerView_3_5), "Lila et la nuit étoilée", R.id.card_view);
        ServerRule.waitFor(() -> text(root, R.id.tv_episodename).equals("Lila et la nuit étoilée"));
        assertEquals("3+", text(root, R.id.img_multiitems));
        click(detail, R.id.img_play);
        // dormirBtn picks the night playlist and shows the black sheet.
        click(waitTop(activity, ModalFragment.class), R.id.dormirBtn);
        ServerRule.waitFor(() -> MainActivity.currentPlayer != null && MainActivity.currentPlayer.isPlaying());
        assertPlaying("/audio/101/nuit-0.mp3");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.blackSheet).getVisibility());
    }

    @Test
    public void guestGetsAPreviewOfAStoryThatIsNoTrialAndASubscriberTheWholeStory() {
        // A guest gets the subscription screen, which plays the story with its story track cut at
        // 30 s.
        MainActivity activity = launchHome();
        click(openStory(activity, BRUNO), R.id.img_play);
        waitTop(activity, SubscriptionNewFragment.class);
        ServerRule.waitFor(() -> MainActivity.currentPlayer != null && MainActivity.currentPlayer.isPlaying());
        assertPlaying("/audio/102/jour-0.mp3");
        // 26 s already reaches the story track, so this story's intro is shorter than that.
        idle(26);
        assertPlaying("/audio/102/jour-1.mp3");
        // 31 s more cuts the story track at 30 s, and the next track starts.
        idle(31);
        assertPlaying("/audio/102/jour-2.mp3");

        // A subscriber gets the player, and the story track plays past 30 s.
        subscribe();
        // The app is launched again so that it reads the subscription.
        activity = launchHome();
        click(openStory(activity, BRUNO), R.id.img_play);
        click(waitTop(activity, ModalFragment.class), R.id.ecouterBtn);
        ServerRule.waitFor(() -> playing("/audio/102/jour-0.mp3"));
        // 71 s after start puts playback at least 45 s into the story track, well past the guest
        // cut.
        idle(26 + 45);
        assertPlaying("/audio/102/jour-1.mp3");
    }

    @Test
    public void storiesAndBooksKeepTheirTextsThroughAParcel() {
        Story story = new Story();
        story.slug = "zephyr-et-la-montagne";
        story.summaryText = "12";
        story.thumb = "1700";
        story.cover = "{\"tracks\":[]}";
        story.link = "https://stories.example/zephyr";
        story.highlighted = true;
        Parcel parcel = Parcel.obtain();
        story.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading back what was written.
        parcel.setDataPosition(0);
        Story read = new Story(parcel);
        assertEquals(List.of("12", "1700", "{\"tracks\":[]}", "https://stories.example/zephyr"),
                List.of(read.summaryText, read.thumb, read.cover, read.link));
        assertTrue(read.highlighted);
        // The copy must be equal to the original and hash the same, or the set would not find it.
        assertTrue(new HashSet<>(List.of(story)).contains(read));

        Book book = new Book();
        book.title = "Le voyage";
        book.author = "Lila";
        book.description = "Partir loin";
        parcel = Parcel.obtain();
        book.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Book copy = new Book(parcel);
        assertEquals(List.of("Le voyage", "Lila", "Partir loin"), List.of(copy.title, copy.author, copy.description));
    }

    // ---- helpers ----


    /** The subscription is the test's own state: the app never makes itself paid. */
    private static void subscribe() {
        // The app reads this flag as a paid user.
        prefs().edit().putBoolean("subscription", true).commit();
    }

    /** The stand-in server's user Marie, signed in. */
    private static void signIn() {
        // User id 7 is the id the like checks query on the server.
        prefs().edit().putBoolean("is_login", true).putString("userId", "7").putString("user_email", "marie@example.com")
                .putString("user_name", "Marie Durand").commit();
    }

    private static StoryDetailFragment openStory(MainActivity activity, String title) {
        // By default, stories are looked up in the new-stories row.
        return openStory(activity, R.id.recyclerView_nouveaute, title);
    }

    /** Taps the card of the story in a home row, and returns the detail screen it opens. */
    private static StoryDetailFragment openStory(MainActivity activity, int rowId, String title) {
        tapRow(activity, rowId, title, R.id.card_view);
        return waitTop(activity, StoryDetailFragment.class);
    }

    private static void tapRow(MainActivity activity, int rowId, String text, int clickId) {
        tapRow((RecyclerView) activity.findViewById(rowId), text, clickId);
    }

    /** Scrolls the row to the first item showing the text and taps its view clickId. */
    private static void tapRow(RecyclerView row, String text, int clickId) {
        // Waits for the adapter to have items, since the row fills only after loading.
        ServerRule.waitFor(() -> row.getAdapter() != null && row.getAdapter().getItemCount() > 0);
        for (int i = 0; i < row.getAdapter().getItemCount(); i++) {
            // Scrolling first lets position i get a bound holder; the wait gives the layout time
            // to run.
            row.scrollToPosition(i);
            final int position = i;
            ServerRule.waitFor(() -> row.findViewHolderForAdapterPosition(position) != null);
            View item = row.findViewHolderForAdapterPosition(position).itemView;
            if (texts(item).contains(text)) {
                item.findViewById(clickId).performClick();
                return;
            }
        }
        // Reached only when no item in the whole row shows the text.
        throw new AssertionError(text + " is not in the row");
    }

    private static void click(Fragment fragment, int id) {
        fragment.requireView().findViewById(id).performClick();
    }

    private static void swipeRight(View view) {
        long t = SystemClock.uptimeMillis();
        // A 400 px rightward drag over 40 ms: x goes from 50 to 450 while y drifts 10 px.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 405, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 450, 410, 0));
    }

    private static <T extends Fragment> T waitTop(MainActivity activity, Class<T> type) {
        // Both must hold: the fragment is on top and its view has been created.
        ServerRule.waitFor(() -> type.isInstance(top(activity)) && top(activity).getView() != null);
        return type.cast(top(activity));
    }

    /** The fragment shown last in main_frame. */
    private static Fragment top(MainActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            // The list is walked from its end, since fragments added later come later in it.
            if (fragments.get(i).getView() != null && fragments.get(i).isVisible()) return fragments.get(i);
        }
        return null;
    }

    private static void idle(int seconds) {
        // Moves only the looper clock, so queued work and the player advance without real waiting;
        // Volley answers are not waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private boolean playing(String path) {
        // A non-asserting form of assertPlaying, for use inside waitFor.
        return MainActivity.currentPlayer.isPlaying()
                && DataSource.toDataSource(rule.server.url() + path).equals(shadowOf(MainActivity.currentPlayer).getDataSource());
    }

    private void assertPlaying(String path) {
        assertEquals(DataSource.toDataSource(rule.server.url() + path), shadowOf(MainActivity.currentPlayer).getDataSource());
        assertTrue(MainActivity.currentPlayer.isPlaying());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Hidden views and their children are skipped and empty texts left out, so rows yield only
        // what is shown.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }
}
