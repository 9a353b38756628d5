/*
 * Drives the home screen of MainActivity end to end: launching through ServerRule, seeding shared
 * preferences through prefs(), clicking views and reading back what is drawn. Helpers step the
 * main looper in 16 ms frames (frames), flatten a card's visible texts into "a | b | " strings
 * (card, texts, collect), and open a card's screen and go back (open, top). Preferences written
 * with commit() before a launch decide the user's state, whether guest, signed in or subscriber.
 * Assertions compare card texts, view visibility, stored preferences and the requests logged by
 * rule.server.
 */
package com.welvavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.welvavia.app.ServerRule.prefs;
import static com.welvavia.app.ServerRule.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.welvavia.app.ui.activities.MainActivity;
import com.welvavia.app.ui.activities.SignupActivity;
import com.welvavia.app.ui.fragments.SubscriptionNewFragment;

import app.model.Story;
import app.ui.fragments.CharacterFragment;
import app.ui.fragments.HomeFragment;
import app.ui.fragments.RatingFragment;
import app.ui.fragments.SearchFragment;
import app.ui.fragments.SeriesFragment;
import app.ui.fragments.StoryDetailFragment;
import app.ui.fragments.ThemeFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 5: the home screen, from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Supplies rule.server with its request log and failPath(). A new instance is created for each
     * test.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void sectionsFilledFromContent() throws Exception {
        MainActivity a = launch();
        assertEquals("Capitaine Sardine", text(a, R.id.tv_episodename));
        assertEquals("6+", text(a, R.id.img_multiitems));
        // The header image loads asynchronously, so the test waits for a drawable rather than
        // checking it right after launch.
        ServerRule.waitFor(() -> ((ImageView) a.findViewById(R.id.header_image)).getDrawable() != null);
        // The card texts are joined as "age | title | …", and only the start is compared because
        // the later texts are not fixed.
        assertTrue(card(a, R.id.recyclerView_nouveaute).startsWith("6+ | Capitaine Sardine et la carte perdue | "));
        assertTrue(card(a, R.id.recyclerView_histoire_a_lire).startsWith("3+ | Bruno et le pot de miel | "));
        assertTrue(card(a, R.id.recyclerView_series).startsWith("6+ | Pico et Nina | Série 1 • "));
        RecyclerView heroes = a.findViewById(R.id.recyclerView_tout_nos_personnages);
        List<String> heroCards = new ArrayList<>();
        // Only attached children are read, so the list holds the hero cards laid out on screen.
        // contains() is used because their order is not asserted.
        for (int i = 0; i < heroes.getChildCount(); i++) {
            heroCards.add(texts(heroes.getChildAt(i)));
        }
        assertTrue(heroCards.toString(), heroCards.contains("Capitaine Sardine | 2 histoires | ") && heroCards.contains("Bruno | 1 histoires | "));
        // The pattern requires an age such as "6+", an optional "OFFERT" text, then two non-empty
        // texts, since the selection's content varies.
        assertTrue(card(a, R.id.recyclerView_notre_selection).matches("\\d+\\+ \\| (OFFERT \\| )?\\S.* \\| \\S.* \\| "));
        assertTrue(card(a, R.id.recyclerView_random_thematique).matches("\\d+\\+ \\| \\S.* \\| \\S.* \\| "));
        assertFalse(text(a, R.id.random_thematique).isEmpty());
        assertFalse(card(a, R.id.recylerView_thematique_a_la_une).isEmpty());
        // Each row's first thumbnail is awaited separately because images arrive asynchronously.
        for (int id : new int[] {R.id.recyclerView_notre_selection, R.id.recyclerView_tout_nos_personnages, R.id.recylerView_thematique_a_la_une}) {
            ImageView image = first(a, id).findViewById(R.id.thumbnail);
            ServerRule.waitFor(() -> image.getDrawable() != null);
        }
        assertTrue(rule.server.requests().contains("GET /images/conte-201.png"));
        // A guest sees none of the subscriber sections; downloads are three locked cards.
        assertEquals(View.GONE, a.findViewById(R.id.recyclerView_continuer_ecoute).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.recyclerView_histoire_ecouter_a_nouveau).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.recyclerView_favoris).getVisibility());
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recyclerView_download)).getAdapter().getItemCount());

        // A signed-in subscriber who has played 101 (unfinished) and 202 (to its end) and downloaded 102.
        JSONArray all = new JSONArray(prefs().getString("allarry", "")), played = new JSONArray(), downloads = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject story = all.getJSONObject(i);
            String id = story.getString("slug");
            if (id.equals("101") || id.equals("202")) {
                // JSONObject.put returns the same object, so the story gains its "count" and is
                // appended in one step.
                played.put(story.put("count", id.equals("101") ? 100 : 410));
            } else if (id.equals("102")) {
                downloads.put(story);
            }
        }
        // commit() is synchronous, so the launch below reads the subscriber state.
        prefs().edit().putBoolean("is_login", true).putString("userId", "7").putBoolean("subscription", true)
                .putString("already_played", played.toString()).putString("download", downloads.toString()).commit();
        MainActivity b = launch();
        assertEquals("3+ | Lila et la nuit étoilée | Lila | ", card(b, R.id.recyclerView_continuer_ecoute));
        assertEquals("6+ | Le bateau qui ne voulait pas dormir | Capitaine Sardine | ", card(b, R.id.recyclerView_histoire_ecouter_a_nouveau));
        assertEquals("3+ | Bruno et le pot de miel | Bruno | ", card(b, R.id.recyclerView_download));
        assertEquals("6+ | Capitaine Sardine et la carte perdue | Capitaine Sardine | ", card(b, R.id.recyclerView_favoris));
        assertEquals("vous êtes premium !", text(b, R.id.badgeLabel));

        // Logged out, the same device is a guest again: the subscriber sections close.
        b.findViewById(R.id.logout).performClick();
        frames(b, 10);
        assertEquals(View.GONE, b.findViewById(R.id.recyclerView_continuer_ecoute).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.recyclerView_histoire_ecouter_a_nouveau).getVisibility());
        // Logged out, the download row again shows the guest's three cards.
        assertEquals(3, ((RecyclerView) b.findViewById(R.id.recyclerView_download)).getAdapter().getItemCount());
    }

    @Test
    public void cardsOpenTheirScreens() {
        MainActivity a = launch();
        HomeFragment home = home(a);
        // open() returns the screen's fragment; here the card's series name is found in the
        // Story's sortKey.
        Story series = open(a, R.id.recyclerView_series, 0, R.id.container, SeriesFragment.class).getArguments().getParcelable("hero");
        assertEquals("Pico et Nina", series.sortKey);
        Story story = open(a, R.id.recyclerView_nouveaute, 0, R.id.card_view, StoryDetailFragment.class).getArguments().getParcelable("product");
        assertEquals("Capitaine Sardine et la carte perdue", story.category);
        // An episode of a series in a story row opens its series.
        int episode = 0;
        // Walks newList until an entry's image field contains "Série". If no entry does, get()
        // throws once the index passes the end.
        while (!home.newList.get(episode).image.contains("Série")) {
            episode++;
        }
        open(a, R.id.recyclerView_nouveaute, episode, R.id.card_view, SeriesFragment.class);
        open(a, R.id.recyclerView_tout_nos_personnages, 0, R.id.container_hero, CharacterFragment.class);
        open(a, R.id.recylerView_thematique_a_la_une, 0, R.id.container, ThemeFragment.class);
        // Position 1 of the guest download row is one of the locked cards, which leads to the
        // subscription screen.
        open(a, R.id.recyclerView_download, 1, R.id.container, SubscriptionNewFragment.class);
        a.findViewById(R.id.img_play).performClick();
        frames(a, 10);
        Story highlight = top(a, StoryDetailFragment.class).getArguments().getParcelable("product");
        assertEquals("Capitaine Sardine et la carte perdue", highlight.category);
    }

    @Test
    public void ageSwitchesFilterSections() {
        MainActivity a = launch();
        HomeFragment home = home(a);
        // ages() reduces stories to the sorted, distinct values of their date field, which carries
        // the age label.
        assertTrue(ages(home.selectionList).contains("8"));
        a.findViewById(R.id.menuImageView).performClick();
        // Thirty frames give the drawer time to finish opening before its switch is clicked.
        frames(a, 30);
        // switch3bis writes "no" to "8_yrs", and the lists already built on home are filtered in
        // place.
        a.findViewById(R.id.switch3bis).performClick();
        frames(a, 10);
        assertEquals("no", prefs().getString("8_yrs", ""));
        assertFalse(ages(home.selectionList).contains("8"));
        assertFalse(ages(home.newList).contains("8"));
        assertFalse(texts(a.findViewById(R.id.recyclerView_notre_selection)).contains("8+"));

        // Switching off the last two ages leaves 3-5 on.
        a.findViewById(R.id.switch2bis).performClick();
        frames(a, 10);
        // With 8+ and switch2bis already off, turning off switch1bis leaves "3_5_yrs" at "yes" and
        // the switch still checked, so one age always stays on.
        a.findViewById(R.id.switch1bis).performClick();
        frames(a, 10);
        assertEquals("yes", prefs().getString("3_5_yrs", ""));
        assertTrue(((android.widget.Switch) a.findViewById(R.id.switch1bis)).isChecked());
        assertEquals("[3]", ages(home.selectionList).toString());
        assertEquals("[3]", ages(home.newList).toString());
        assertEquals("[3]", ages(home.readList).toString());
    }

    @Test
    public void darkThemeRecoloursAndIsKept() {
        MainActivity a = launch();
        assertEquals(Color.BLACK, ((TextView) a.findViewById(R.id.textView4)).getCurrentTextColor());
        a.findViewById(R.id.darkThemeToggle).performClick();
        frames(a, 5);
        assertTrue(prefs().getBoolean("THEME", false));
        assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.textView4)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) first(a, R.id.recyclerView_nouveaute).findViewById(R.id.tv_sub_title)).getCurrentTextColor());

        // A new launch reads the stored THEME flag and starts dark.
        MainActivity b = launch();
        assertEquals(Color.WHITE, ((TextView) b.findViewById(R.id.textView4)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) b.findViewById(R.id.nouveaute)).getCurrentTextColor());
        b.findViewById(R.id.darkThemeToggle).performClick();
        frames(b, 5);
        assertFalse(prefs().getBoolean("THEME", true));
        assertEquals(Color.BLACK, ((TextView) b.findViewById(R.id.textView4)).getCurrentTextColor());
    }

    @Test
    public void menuDrawersSearchShareRatingLogout() {
        prefs().edit().putBoolean("is_login", true).putString("userId", "7").putString("user_name", "Marie Durand").commit();
        MainActivity a = launch();
        // The signed-in menu is drawerLayout; after logout the guest menu is drawerLayout2, and
        // the two are checked separately.
        DrawerLayout signedIn = a.findViewById(R.id.drawerLayout);
        a.findViewById(R.id.menuImageView).performClick();
        frames(a, 30);
        assertTrue(signedIn.isDrawerOpen(GravityCompat.END));
        assertEquals("Marie Durand", text(a, R.id.user_name));
        a.findViewById(R.id.notationBtn).performClick();
        frames(a, 30);
        top(a, RatingFragment.class);
        // Pops the rating screen so the menu button on home can be clicked again.
        a.getSupportFragmentManager().popBackStackImmediate();
        frames(a, 10);

        a.findViewById(R.id.menuImageView).performClick();
        frames(a, 30);
        a.findViewById(R.id.logout).performClick();
        frames(a, 30);
        assertFalse(prefs().getBoolean("is_login", true));
        assertEquals("vous êtes invité(e)!", text(a, R.id.badgeLabel));
        DrawerLayout guest = a.findViewById(R.id.drawerLayout2);
        a.findViewById(R.id.menuImageView).performClick();
        frames(a, 30);
        assertTrue(guest.isDrawerOpen(GravityCompat.END));
        assertFalse(((DrawerLayout) a.findViewById(R.id.drawerLayout)).isDrawerOpen(GravityCompat.END));
        a.findViewById(R.id.share_btn2).performClick();
        // Sharing starts a chooser that wraps an ACTION_SEND intent carrying the text.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("histoires"));
        a.findViewById(R.id.search_btn2).performClick();
        frames(a, 30);
        top(a, SearchFragment.class);
        // Opening search also closes the guest drawer.
        assertFalse(guest.isDrawerOpen(GravityCompat.END));
    }

    @Test
    public void subscribeButtonsGoToSignupOrBilling() {
        MainActivity a = launch();
        // Clicks whichever subscribe button the home screen shows, based on whether
        // constraintLayout_premium is visible.
        View subscribe = a.findViewById(R.id.constraintLayout_premium).getVisibility() == View.VISIBLE
                ? a.findViewById(R.id.buttonn) : a.findViewById(R.id.buttonn1);
        subscribe.performClick();
        Intent signup = shadowOf(a).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
        // A guest is sent to signup with a flag marking a purchase without an account.
        assertTrue(signup.getBooleanExtra("is_subscription_purchase_no_account", false));

        // Signed in, the same button starts Play Billing, which never connects here: the app stays unpaid.
        prefs().edit().putBoolean("is_login", true).putString("userId", "7").commit();
        // Each click while signed in creates a new billingClient, so holding the old reference
        // shows that the click reached billing.
        BillingClient before = a.billingClient;
        subscribe.performClick();
        frames(a, 10);
        assertNotSame(before, a.billingClient);
        // Without a connection, no activity starts, the subscription flag stays false and the
        // guest badge remains.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(prefs().getBoolean("subscription", false));
        assertEquals("vous êtes invité(e)!", text(a, R.id.badgeLabel));
    }

    @Test
    public void favouritesComeFromServerLikes() {
        prefs().edit().putBoolean("is_login", true).putString("userId", "7").commit();
        launch();
        // The likes arrive while the first start parses the content; the next start shows them.
        ServerRule.waitFor(() -> !prefs().getString("progression_user", "").isEmpty());
        MainActivity a = launch();
        assertTrue(rule.server.requests().contains("GET /wp-json/sdr/v1/genre/progress/u/7"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.histoire_favoris).getVisibility());
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.recyclerView_favoris)).getAdapter().getItemCount());
        assertEquals("6+ | Capitaine Sardine et la carte perdue | Capitaine Sardine | ", card(a, R.id.recyclerView_favoris));
        // The liked card uses the filled-heart drawable, checked through the resource id it was
        // created from.
        assertEquals(R.drawable.heart_filled, shadowOf(((ImageView) first(a, R.id.recyclerView_favoris)
                .findViewById(R.id.icon_like)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void likesRequestFailingLeavesHomeWithoutFavourites() {
        // Every request to the progress path now answers 500, and the rest of the home screen must
        // still fill.
        rule.server.failPath("/wp-json/sdr/v1/genre/progress", 500);
        prefs().edit().putBoolean("is_login", true).putString("userId", "7").commit();
        MainActivity a = launch();
        // The favourites title stays in the layout but is hidden, while the list is removed.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.histoire_favoris).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.recyclerView_favoris).getVisibility());
        assertTrue(card(a, R.id.recyclerView_nouveaute).startsWith("6+ | Capitaine Sardine et la carte perdue | "));
    }

    @Test
    public void overlayClosesAndStaysClosed() {
        MainActivity a = launch();
        assertEquals(View.VISIBLE, a.findViewById(R.id.drawerLayout_overlay).getVisibility());
        a.findViewById(R.id.button_overlay_clos).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.drawerLayout_overlay).getVisibility());
        // The closed overlay stays closed in a fresh activity.
        MainActivity b = launch();
        assertEquals(View.GONE, b.findViewById(R.id.drawerLayout_overlay).getVisibility());
    }

    // ---- helpers ----

    /** Starts the app as its launcher does and waits for the home screen. */
    private static MainActivity launch() {
        MainActivity activity = ServerRule.launchHome();
        frames(activity, 5);
        return activity;
    }

    /** Runs the main looper frame by frame, drawing the screen each frame so animations finish. */
    private static void frames(MainActivity a, int count) {
        View root = a.getWindow().getDecorView();
        // The bitmap is at least 1×1 because Bitmap.createBitmap rejects zero sizes, which the
        // decor view has before layout.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            // Each frame advances the looper clock by 16 ms, so five frames cover 80 ms of posted
            // work and animation.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /** Clicks the view clickId of the card at position of a row, checks the screen opened, then goes back. */
    private static Fragment open(MainActivity a, int recycler, int position, int clickId, Class<?> screen) {
        RecyclerView rv = a.findViewById(recycler);
        // Scrolling first makes the holder at position exist, since
        // findViewHolderForAdapterPosition returns null for items that are not laid out.
        rv.scrollToPosition(position);
        frames(a, 5);
        View card = rv.findViewHolderForAdapterPosition(position).itemView;
        (card.getId() == clickId ? card : card.findViewById(clickId)).performClick();
        frames(a, 10);
        Fragment opened = top(a, screen);
        // Going back restores home, so further open() calls start from the same screen.
        a.getSupportFragmentManager().popBackStackImmediate();
        frames(a, 5);
        return opened;
    }

    private static Fragment top(MainActivity a, Class<?> screen) {
        List<Fragment> fragments = a.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the screen on top. Its class must
        // match exactly, and its view must already be created.
        Fragment top = fragments.get(fragments.size() - 1);
        assertEquals(screen, top.getClass());
        assertNotNull(top.getView());
        return top;
    }

    private static List<String> ages(List<Story> stories) {
        java.util.TreeSet<String> ages = new java.util.TreeSet<>();
        for (Story story : stories) {
            ages.add(story.date);
        }
        // The TreeSet sorts and deduplicates, so three stories aged "3" give "[3]".
        return new java.util.ArrayList<>(ages);
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View first(MainActivity a, int recycler) {
        // Returns the first attached child, which is null when the row shows no cards.
        return ((RecyclerView) a.findViewById(recycler)).getChildAt(0);
    }

    /** The texts shown on the first card of a row. */
    private static String card(MainActivity a, int recycler) {
        return texts(first(a, recycler));
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // INVISIBLE and GONE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and each kept text is followed by " | ", so "6+" and a title
        // give "6+ | title | ".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            // Children are visited in order, depth first, so the joined text follows the layout
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
