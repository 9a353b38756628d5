/*
 * Walks through the series, theme, character and full-image screens opened from Home, in
 * Robolectric with native graphics. Each step clicks or touches a view and then waits with until.
 * until redraws the whole window into a bitmap before each check of its condition, so transitions
 * and animations advance. Screens are found through top, which returns the fragment in the main
 * frame. Stored choices are read and written through a new AppPreferences, which the tests use to
 * play a subscriber, a signed-in user or, with the connectivity shadow, an offline device.
 * openSeries and openTheme always take the first series or theme on Home, and openSeries expects
 * exactly three episodes.
 */
package com.welvavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.welvavia.app.ServerRule.launchHome;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.prefs.AppPreferences;
import app.ui.fragments.CharacterFragment;
import app.ui.fragments.CharacterFullImageFragment;
import app.ui.fragments.ModalFragment;
import app.ui.fragments.SeriesFragment;
import app.ui.fragments.ThemeFragment;

import com.welvavia.app.ui.activities.LoginActivity;
import com.welvavia.app.ui.activities.MainActivity;
import com.welvavia.app.ui.fragments.SubscriptionNewFragment;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode backs the drawing that until does when it paints the window into a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeriesTest {

    /**
     * Built fresh for each test, and it supplies launchHome and the waitFor loop that until wraps.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void seriesListsEpisodesThatExpandToggleTheHeartAndOpen() {
        MainActivity activity = launchHome();
        SeriesFragment series = openSeries(activity);
        RecyclerView list = series.getView().findViewById(R.id.recyclerView);
        // The header names the series and its episode count, and the rows follow episode order.
        assertEquals("Pico et Nina", text(series.getView(), R.id.tv_name));
        assertEquals("Série évènement • 3 épisodes", text(series.getView(), R.id.tv_episode));
        assertEquals("Le grand départ", text(list.getChildAt(0), R.id.textView62));
        assertEquals("La forêt qui chante", text(list.getChildAt(1), R.id.textView62));
        assertEquals("Le retour au village", text(list.getChildAt(2), R.id.textView62));

        // A tap on the row expands it to the episode's summary.
        tap(list, list.getChildAt(1));
        // Expanding adds a fourth child right after the tapped row, so the summary is read at
        // index 2.
        until(activity, () -> list.getChildCount() == 4);
        assertEquals("Dans la forêt, chaque arbre chante une note. Pico et Nina doivent retrouver la mélodie.",
                text(list.getChildAt(2), R.id.resume_serie));

        // The heart stores the episode among the favourites, and a second tap takes it out.
        list.getChildAt(1).findViewById(R.id.icon_like).performClick();
        // The heart's state is read from the drawable resource the image was created from.
        until(activity, () -> heart(list.getChildAt(1)) == R.drawable.heart_filled);
        // Favourites are stored as JSON text, so the check is a substring search for the episode's
        // slug.
        assertTrue(prefs().getStoryFavoris().contains("\"slug\":\"302\""));
        list.getChildAt(1).findViewById(R.id.icon_like).performClick();
        until(activity, () -> heart(list.getChildAt(1)) == R.drawable.unlike_heart_icon);
        assertFalse(prefs().getStoryFavoris().contains("\"slug\":\"302\""));

        // A guest opening an episode that is not offered gets the paywall.
        list.getChildAt(1).findViewById(R.id.img_play_item).performClick();
        until(activity, () -> top(activity) instanceof SubscriptionNewFragment);
        // The paywall receives the episode through its "item" argument.
        assertEquals("302", ((app.model.Story) top(activity).getArguments().getParcelable("item")).slug);
    }

    @Test
    public void episodeOpensThePlayerWhenOfferedOrForASubscriber() {
        MainActivity activity = launchHome();
        SeriesFragment series = openSeries(activity);
        RecyclerView list = series.getView().findViewById(R.id.recyclerView);

        // The first episode is offered: a guest gets the player, and listening hands the series on.
        list.getChildAt(0).findViewById(R.id.img_play_item).performClick();
        until(activity, () -> top(activity) instanceof ModalFragment && top(activity).getView() != null);
        // Listening sets the static current story and the whole series as the queue, then returns
        // to the series screen.
        top(activity).getView().findViewById(R.id.ecouterBtn).performClick();
        assertEquals("301", MainActivity.currentStory.slug);
        assertEquals(3, MainActivity.currentStories.size());
        until(activity, () -> top(activity) == series);

        // A subscriber (as the test sets it) gets the player for any episode.
        prefs().setSubscription(true);
        // Row 2 is the third episode, which is not offered. The queue keeps series order, so 302
        // sits second.
        list.getChildAt(2).findViewById(R.id.img_play_item).performClick();
        until(activity, () -> top(activity) instanceof ModalFragment && top(activity).getView() != null);
        top(activity).getView().findViewById(R.id.ecouterBtn).performClick();
        assertEquals("303", MainActivity.currentStory.slug);
        assertEquals("302", MainActivity.currentStories.get(1).slug);
        until(activity, () -> top(activity) == series);

        // Continuous play hands the whole series on, from its first episode.
        series.getView().findViewById(R.id.selectContiniousPlayBtn).performClick();
        // assertSame shows that the fragment's own episode list becomes the queue, not a copy.
        assertSame(series.episodes, MainActivity.currentStories);
        assertEquals("301", MainActivity.currentStory.slug);
    }

    @Test
    public void downloadedEpisodeCanBeDeleted() throws Exception {
        // Two parts of the second episode, as a finished download leaves them.
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Parts are named by episode title, part index, mode and .mp3, and sit in the
        // application's files directory.
        File part0 = new File(dir, "La forêt qui chante0Day.mp3");
        File part1 = new File(dir, "La forêt qui chante1Day.mp3");
        // A part of the first episode downloaded for the night does not count in day mode.
        File night = new File(dir, "Le grand départ0Night.mp3");
        // createNewFile returns false for an existing file, so none of these names may be present
        // beforehand.
        assertTrue(part0.createNewFile() && part1.createNewFile() && night.createNewFile());
        MainActivity activity = launchHome();
        SeriesFragment series = openSeries(activity);
        RecyclerView list = series.getView().findViewById(R.id.recyclerView);
        // Only Day parts count, so the first episode shows no delete icon and the second shows
        // one.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.img_delete).getVisibility());
        View delete = list.getChildAt(1).findViewById(R.id.img_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());

        // Offline, a subscriber opens the downloaded episode only; the offered one needs the network too.
        prefs().setSubscription(true);
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the subscriber flag set just before, the connectivity shadow now reports no active
        // network.
        shadowOf(network).setActiveNetworkInfo(null);
        list.getChildAt(0).findViewById(R.id.img_play_item).performClick();
        list.getChildAt(2).findViewById(R.id.img_play_item).performClick();
        // Neither the offered first episode nor the undownloaded third may open anything offline.
        // Idling the main looper runs posted work before the top screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(series, top(activity));
        // The downloaded second episode still opens the player offline.
        list.getChildAt(1).findViewById(R.id.img_play_item).performClick();
        until(activity, () -> top(activity) instanceof ModalFragment);
        activity.onBackPressed();
        until(activity, () -> top(activity) == series);

        // Delete asks for confirmation in an androidx AlertDialog. Its positive button removes
        // both Day parts and hides the icon on the same row view.
        delete.performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(activity, () -> !part0.exists() && !part1.exists());
        assertEquals(View.GONE, delete.getVisibility());
    }

    @Test
    public void characterShowsItsStoriesAndItsImageFullScreen() {
        MainActivity activity = launchHome();
        RecyclerView characters = top(activity).getView().findViewById(R.id.recyclerView_tout_nos_personnages);
        until(activity, () -> characters.getChildCount() > 0);
        // child searches laid-out rows only, so the character must be on screen in the home list.
        child(characters, "Capitaine Sardine").findViewById(R.id.container_hero).performClick();
        until(activity, () -> top(activity) instanceof CharacterFragment && top(activity).getView() != null);
        Fragment character = top(activity);
        View screen = character.getView();
        assertEquals("Capitaine Sardine", text(screen, R.id.tv_name));
        assertEquals("Le Capitaine Sardine navigue sur un tout petit bateau bleu avec son perroquet Gaston.", text(screen, R.id.tv_desc));
        // Both stories sit in the 6-7 list, each marked 6+, while the 3-5 list and the 8+ title
        // stay hidden.
        RecyclerView stories = screen.findViewById(R.id.recyclerView_6_7);
        until(activity, () -> stories.getChildCount() == 2);
        assertEquals("Capitaine Sardine et la carte perdue", text(stories.getChildAt(0), R.id.tv_sub_title));
        assertEquals("Le bateau qui ne voulait pas dormir", text(stories.getChildAt(1), R.id.tv_sub_title));
        assertEquals("6+", text(stories.getChildAt(0), R.id.age));
        assertEquals(View.GONE, screen.findViewById(R.id.recyclerView_3_5).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.txt_8_plus).getVisibility());

        // The small avatar opens the full image, and its close button returns to the very same
        // character fragment.
        screen.findViewById(R.id.small_avatar_img).performClick();
        until(activity, () -> top(activity) instanceof CharacterFullImageFragment && top(activity).getView() != null);
        top(activity).getView().findViewById(R.id.closeImg).performClick();
        until(activity, () -> top(activity) == character);
    }

    @Test
    public void themeShowsItsStoriesFilteredByTheAgeSwitches() {
        MainActivity activity = launchHome();
        ThemeFragment theme = openTheme(activity);
        View screen = theme.getView();
        RecyclerView young = screen.findViewById(R.id.recyclerView_3_5);
        until(activity, () -> young.getChildCount() > 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textView_3_5).getVisibility());
        // Every laid-out row of the 3-5 list carries the 3+ label.
        for (int i = 0; i < young.getChildCount(); i++) {
            assertEquals("3+", text(young.getChildAt(i), R.id.age));
        }

        // The signed-in user's drawer holds the age switches: 3-5 years off, then the theme opened again.
        prefs().setLogin(true);
        // Login is set first so the menu opens the signed-in drawer, which holds the switches.
        tapDrawerSwitch(activity, screen, R.id.switch1);
        // The switch stores its choice as "no" before the theme is opened again.
        assertEquals("no", prefs().getAge3To5Yrs());
        screen.findViewById(R.id.backImageView).performClick();
        until(activity, () -> top(activity) instanceof app.ui.fragments.HomeFragment);
        // The new theme screen reads the stored ages: the 3-5 list and title are gone, and the 6-7
        // list stays.
        View again = openTheme(activity).getView();
        assertEquals(View.GONE, again.findViewById(R.id.recyclerView_3_5).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.textView_3_5).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.recyclerView_6_7).getVisibility());

        // 8+ off, the rating screen, then back: the rebuilt screen keeps the stored ages.
        Fragment shown = top(activity);
        tapDrawerSwitch(activity, again, R.id.switch3);
        assertEquals("no", prefs().getAge8Yrs());
        again.findViewById(R.id.notationBtn).performClick();
        until(activity, () -> top(activity) instanceof app.ui.fragments.RatingFragment);
        activity.onBackPressed();
        // Its view is rebuilt on return, and the 8+ list must stay hidden while the stored "no" is
        // kept.
        until(activity, () -> top(activity) == shown && shown.getView() != null);
        assertEquals(View.GONE, shown.getView().findViewById(R.id.recyclerView_8_plus).getVisibility());
        assertEquals("no", prefs().getAge8Yrs());
    }

    @Test
    public void menuButtonsActAsOnHome() {
        MainActivity activity = launchHome();
        SeriesFragment series = openSeries(activity);
        View screen = series.getView();

        // Search, and back to the episodes, built again.
        screen.findViewById(R.id.searchImageView).performClick();
        until(activity, () -> top(activity) instanceof app.ui.fragments.SearchFragment);
        activity.onBackPressed();
        // Back from search must rebuild the series view and fill its three rows again.
        until(activity, () -> top(activity) == series && series.getView() != null
                && ((RecyclerView) series.getView().findViewById(R.id.recyclerView)).getChildCount() == 3);

        // The guest's drawer: share, then sign in with an e-mail or with Facebook.
        View guest = series.getView();
        guest.findViewById(R.id.menuImageView).performClick();
        // drawerLayout2 is the guest drawer and drawerLayout the signed-in one, both inside the
        // same screen view.
        until(activity, () -> ((DrawerLayout) guest.findViewById(R.id.drawerLayout2)).isDrawerOpen(GravityCompat.END));
        guest.findViewById(R.id.share_btn2).performClick();
        // Share starts a chooser that wraps a text intent, and each sign-in button starts the
        // activity its assertion names.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("500 histoires"));
        guest.findViewById(R.id.loginEmailBtn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        guest.findViewById(R.id.fbLoginBtn).performClick();
        assertEquals("com.facebook.FacebookActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A signed-in user's drawer: rating.
        prefs().setLogin(true);
        // Login is set after the guest drawer was used, so the same menu button now has to open
        // the signed-in drawer.
        guest.findViewById(R.id.menuImageView).performClick();
        until(activity, () -> ((DrawerLayout) guest.findViewById(R.id.drawerLayout)).isDrawerOpen(GravityCompat.END));
        guest.findViewById(R.id.notationBtn).performClick();
        until(activity, () -> top(activity) instanceof app.ui.fragments.RatingFragment);

        // The theme and character screens: their search and rating, and back to them.
        activity.onBackPressed();
        until(activity, () -> top(activity) == series && series.getView() != null);
        // The second back leaves the series for Home, where the first theme is opened.
        activity.onBackPressed();
        ThemeFragment theme = openTheme(activity);
        // The 3-5 count taken before search is compared with the rebuilt screen's count after
        // back, so rows are neither lost nor doubled.
        int young = ((RecyclerView) theme.getView().findViewById(R.id.recyclerView_3_5)).getAdapter().getItemCount();
        theme.getView().findViewById(R.id.searchImageView).performClick();
        until(activity, () -> top(activity) instanceof app.ui.fragments.SearchFragment);
        activity.onBackPressed();
        until(activity, () -> top(activity) == theme && theme.getView() != null);
        assertEquals(young, ((RecyclerView) theme.getView().findViewById(R.id.recyclerView_3_5)).getAdapter().getItemCount());
        activity.onBackPressed();
        RecyclerView characters = top(activity).getView().findViewById(R.id.recyclerView_tout_nos_personnages);
        until(activity, () -> top(activity) instanceof app.ui.fragments.HomeFragment && characters.getChildCount() > 0);
        characters.getChildAt(0).findViewById(R.id.container_hero).performClick();
        until(activity, () -> top(activity) instanceof CharacterFragment && top(activity).getView() != null);
        Fragment character = top(activity);
        character.getView().findViewById(R.id.notationBtn).performClick();
        until(activity, () -> top(activity) instanceof app.ui.fragments.RatingFragment);
        activity.onBackPressed();
        // The character screen's 3-5 list must fill again once its view is rebuilt.
        until(activity, () -> top(activity) == character && character.getView() != null
                && ((RecyclerView) character.getView().findViewById(R.id.recyclerView_3_5)).getChildCount() > 0);
    }

    @Test
    public void swipeRightGoesBack() {
        MainActivity activity = launchHome();
        // Home is kept so each swipe can be checked to land on it.
        Fragment home = top(activity);
        SeriesFragment series = openSeries(activity);
        // Each swipe runs across a scroll view at the height of a text inside it.
        swipeRight(series.getView().findViewById(R.id.nestedScrollView), series.getView().findViewById(R.id.tv_desc));
        until(activity, () -> top(activity) == home);

        ThemeFragment theme = openTheme(activity);
        swipeRight(theme.getView().findViewById(R.id.nestedScrollView), theme.getView().findViewById(R.id.textView4));
        until(activity, () -> top(activity) == home);

        RecyclerView characters = home.getView().findViewById(R.id.recyclerView_tout_nos_personnages);
        characters.getChildAt(0).findViewById(R.id.container_hero).performClick();
        until(activity, () -> top(activity) instanceof CharacterFragment && top(activity).getView() != null);
        Fragment character = top(activity);
        character.getView().findViewById(R.id.small_avatar_img).performClick();
        until(activity, () -> top(activity) instanceof CharacterFullImageFragment && top(activity).getView() != null);
        // From the full image a swipe returns to the character, and a second swipe from there
        // returns to Home.
        swipeRight(top(activity).getView().findViewById(R.id.constraintLayout), top(activity).getView().findViewById(R.id.imageAvatar));
        until(activity, () -> top(activity) == character);
        swipeRight(character.getView().findViewById(R.id.nestedScrollView), character.getView().findViewById(R.id.tv_desc));
        until(activity, () -> top(activity) == home);
    }

    // ---- helpers ----

    /** Opens the first series of the home screen and waits for its episode rows. */
    private static SeriesFragment openSeries(MainActivity activity) {
        // The series list fills only after layout, hence the wait before its first row is clicked.
        RecyclerView series = top(activity).getView().findViewById(R.id.recyclerView_series);
        until(activity, () -> series.getChildCount() > 0);
        series.getChildAt(0).findViewById(R.id.container).performClick();
        until(activity, () -> top(activity) instanceof SeriesFragment && top(activity).getView() != null);
        SeriesFragment fragment = (SeriesFragment) top(activity);
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        // Every test built on this helper expects the first series to have exactly three episodes.
        until(activity, () -> list.getChildCount() == 3);
        return fragment;
    }

    /** Opens the first theme of the home screen; its title is the theme's name. */
    private static ThemeFragment openTheme(MainActivity activity) {
        RecyclerView themes = top(activity).getView().findViewById(R.id.recylerView_thematique_a_la_une);
        until(activity, () -> themes.getChildCount() > 0);
        // The theme's name is read before the click and must become the new screen's title.
        String name = text(themes.getChildAt(0), R.id.tv_title);
        themes.getChildAt(0).findViewById(R.id.container).performClick();
        until(activity, () -> top(activity) instanceof ThemeFragment && top(activity).getView() != null);
        assertEquals(name, text(top(activity).getView(), R.id.tv_episodename));
        return (ThemeFragment) top(activity);
    }

    /** The row of a horizontal list whose title is the given text. */
    private static View child(RecyclerView list, String title) {
        // Only attached children are searched, so a row outside the laid-out range ends in the
        // AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), R.id.tv_sub_title))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not shown");
    }

    private static Fragment top(MainActivity activity) {
        // Returns the fragment shown in the main frame, or null while none is there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    private static AppPreferences prefs() {
        // A new instance on each call, over the application context.
        return new AppPreferences(RuntimeEnvironment.getApplication());
    }

    private static String text(View parent, int id) {
        // A missing id or a view that is not a TextView fails with an exception rather than
        // returning text.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int heart(View row) {
        // Reads, through Robolectric's drawable shadow, the resource id the heart drawable was
        // created from, for comparison with the R.drawable heart ids.
        return shadowOf(((ImageView) row.findViewById(R.id.icon_like)).getDrawable()).getCreatedFromResId();
    }

    /** A finger down and up on the middle of a row of the list. */
    /** Opens the signed-in drawer of the screen from its menu button and taps one of its age switches. */
    private static void tapDrawerSwitch(MainActivity activity, View screen, int switchId) {
        // The menu button opens the drawer at the end edge, and the switch is clicked only once
        // that drawer reports open.
        screen.findViewById(R.id.menuImageView).performClick();
        until(activity, () -> ((DrawerLayout) screen.findViewById(R.id.drawerLayout)).isDrawerOpen(GravityCompat.END));
        ((Switch) screen.findViewById(switchId)).performClick();
    }

    private static void tap(RecyclerView list, View row) {
        // getLeft and getTop are in the list's coordinates, which the list's own touch events use:
        // a row with top 200 and height 100 gives y 250.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, so the gesture is a tap, not a
        // drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A quick stroke from left to right across a view, at the height of one of its inner views. */
    private static void swipeRight(View view, View over) {
        // Example: a view at window y 100 and an inner view at y 340 with height 40 give y = 340 -
        // 100 + 20 = 260, in the view's coordinates.
        int[] at = new int[2];
        int[] inner = new int[2];
        view.getLocationInWindow(at);
        over.getLocationInWindow(inner);
        float y = inner[1] - at[1] + over.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, y, 0));
        // Five moves of 50 px, 10 ms apart, take x from 20 to 270, so the stroke covers 250 px in
        // 60 ms.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 270, y, 0));
    }

    /** Waits while drawing the screen each step, so that transitions and animations run. */
    private static void until(MainActivity activity, BooleanSupplier condition) {
        // The decor view must already have a size, since Bitmap.createBitmap throws for a zero
        // width or height.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Each poll draws the window before reading the condition, so drawing-driven changes
        // happen between checks.
        ServerRule.waitFor(() -> {
            root.draw(new Canvas(bitmap));
            return condition.getAsBoolean();
        });
    }
}
