/*
 * Shows one character's page: its name, description, images and a tinted avatar circle from the
 * "hero" argument, then up to three horizontal rows of that character's stories grouped by lower
 * age bound. The rows are built 300 ms after view creation by parsing a JSON string read from
 * AppPreferences. onViewCreated binds the views, sets the character, posts that parse, and wires
 * two side drawers (logged-in and guest), a theme toggle, search, share, rating and login entries,
 * and six age switches that store "yes" or "no". A tap on a row item calls that row's handler,
 * which uses isSerialStory to open either a series screen or a detail screen. selectDefaultAge
 * stops all three age preferences from being "no" at once.
 */
package app.ui.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Slide;

import com.bumptech.glide.Glide;
import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvavia.app.R;
import app.ui.adapter.HomeAdapter;
import app.auth.RegistrationFragment;
import app.callback.ItemClickListener;
import app.model.Hero;
import app.model.Story;
import app.prefs.AppPreferences;
import app.prefs.SwipeTouchListener;
import com.welvavia.app.ui.activities.LoginActivity;
import com.welvavia.app.utils.StoryApplication;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * startFacebookLogin, used by the guest drawer's login button, is not declared here, so it comes
 * from RegistrationFragment along with the getLayoutResId contract.
 */
public class CharacterFragment extends RegistrationFragment {

    /**
     * Each list backs one age row and is handed by reference to its HomeAdapter. The lists stay
     * empty until the delayed parse fills them, and the click handlers index into these same
     * lists.
     */
    public List<Story> stories3To5;
    public List<Story> stories6To7;
    public List<Story> stories8Plus;
    public CircleImageView avatarImage;
    public HomeAdapter adapter3To5, adapter6To7, adapter8Plus;
    /**
     * The hero whose page this is. Saved state sets it first, then the "hero" argument replaces it
     * when arguments exist. The delayed parse compares its slug, so it must be set before that
     * runnable runs.
     */
    public Hero character;
    /**
     * Created in onViewCreated before any listener or the posted parse can run. Every switch,
     * drawer and theme handler reads or writes through it.
     */
    public AppPreferences prefs;
    public TextView nameText, descriptionText, userEmailText, userNameText, premiumStatusText, logoutButton,
            searchButton, shareButton, search2Button, share2Button, notationButton, bioText, text3To5, text6To7,
            text8Plus;
    public ImageView separatorImage, menuImage, backImage, searchImage, themeImage, smallAvatarBackground,
            closeUserButton, closeNoUserButton;
    public ConstraintLayout fbLoginButton, emailLoginButton;
    public RecyclerView recycler3To5, recycler6To7, recycler8Plus, spaceBottomRecycler;
    public FirebaseAnalytics analytics;
    public NestedScrollView scrollView;
    public DrawerLayout mainDrawer, guestDrawer;
    /**
     * Each age group has a plain switch and a Bis switch. Both of a pair write the same preference
     * key.
     */
    public Switch switch3To5, switch6To7, switch8Plus, switch3To5Bis, switch6To7Bis, switch8PlusBis;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // setHasOptionsMenu(true) opts this fragment into the host's options menu callbacks.
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.character_frg, container, false);
    }

    @Override
    public int getLayoutResId() {
        // Must name the same layout that onCreateView inflates, or the two would disagree on the
        // screen's views.
        return R.layout.character_frg;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stores the current character under "item", which onViewCreated reads back when the
        // fragment is recreated.
        outState.putParcelable("item", character);
    }

    @Override
    public void onViewCreated(@NonNull final View root, @Nullable Bundle savedInstanceState) {
        // On recreation the saved character comes back first. If arguments exist, the block
        // further down replaces it.
        if (savedInstanceState != null) {
            this.character = savedInstanceState.getParcelable("item");
        }
        // Bound here rather than in bindViews. Its background drawable is tinted further down with
        // the character's colour.
        smallAvatarBackground = root.findViewById(R.id.small_avatar_img_bg);
        try {
            // New lists on every view creation, so recreating the view never appends stories to
            // old rows.
            stories3To5 = new ArrayList<>();
            stories6To7 = new ArrayList<>();
            stories8Plus = new ArrayList<>();
            // Built from the application context. In this class it is used only for the login
            // button's click event.
            analytics = FirebaseAnalytics.getInstance(requireActivity().getApplicationContext());
            // Must run before any view field is used below. It also locks both drawers closed, so
            // they open only from menuImage.
            bindViews(root);

            // Assigned before the posted runnable and every listener that reads prefs.
            prefs = new AppPreferences(getContext());

            // This method will be executed once the timer is over
            Handler handler = new Handler();
            // A Handler built with no Looper uses the current thread's looper, which is the main
            // thread in onViewCreated. The parse therefore runs on the UI thread and can set
            // adapters directly. The argument block below runs synchronously first, so character
            // is already set when this fires.
            handler.postDelayed(() -> {
                // The runnable does its work only when the fragment still has an activity or is
                // added. Otherwise the rows get no adapters.
                if (getActivity() != null || isAdded()) {
                    try {
                        // Expected shape: a top-level object of sections, each an object of
                        // entries, each entry an object of fields. If the string is not a JSON
                        // object, the JSONException lands in the catch below, and no adapter is
                        // set for any row.
                        String jsonString = prefs.getKeyJsonData1();
                        JSONObject jsonObj = new JSONObject(jsonString);
                        // populate category wise stories containers
                        for (Iterator<String> iter = jsonObj.keys(); iter.hasNext(); ) {
                            String key = iter.next();
                            // getJSONObject throws if a section is not an object. That also jumps
                            // to the outer JSONException catch and ends the whole parse, adapters
                            // included.
                            JSONObject section = jsonObj.getJSONObject(key);
                            for (Iterator<String> entryKeys = section.keys(); entryKeys.hasNext(); ) {
                                String entryKey = entryKeys.next();
                                // A non-object entry likewise aborts the whole parse, not just
                                // this entry.
                                JSONObject obj = section.getJSONObject(entryKey);

                                // add internal items
                                try {
                                    // An entry is kept if its saga flag is "0", or if it has an
                                    // "is_new" key. So "0" is kept, "1" without is_new is skipped,
                                    // and "1" with is_new is kept. A missing flag throws, and the
                                    // catch at the end of this entry skips only this entry.
                                    String sagaFlag = obj.getString("character_is_saga");
                                    if (!sagaFlag.equalsIgnoreCase("0") && !obj.has("is_new")) {
                                        continue;
                                    }
                                    Story story = new Story();
                                    try {
                                        if (obj.has("title"))
                                            story.category = obj.getString("title");
                                        story.slug = obj.getString("id");
                                        // duration carries the saga flag, which isSerialStory
                                        // later parses.
                                        story.duration = sagaFlag;

                                        try {
                                            // If getString fails, the fallback reads the episode
                                            // number as an int and stores its text. The season
                                            // goes into image the same way in both branches.
                                            story.readerName = obj.getString("character_episode_nr");
                                            story.image = obj.getString("character_season");
                                        } catch (Exception e) {
                                            story.readerName = String.valueOf(obj.getInt("character_episode_nr"));
                                            story.image = obj.getString("character_season");
                                        }

                                        // JSON keys fill Story fields with unrelated names:
                                        // character_name goes to sortKey, character_color to
                                        // price, and playlist_long to link. Any screen that reads
                                        // a Story depends on this mapping, so change both sides
                                        // together. Any missing key here throws, and the catch
                                        // below drops the story.
                                        story.level = obj.getString("child_summary");
                                        story.cover = obj.getString("playlist_short");
                                        story.title = obj.getString("character_description");
                                        story.link = obj.getString("playlist_long");
                                        story.color = obj.getString("character_transparent_avatar");
                                        story.price = obj.getString("character_color");
                                        story.sortKey = obj.getString("character_name");
                                        story.previewUrl = obj.getString("character_header_image");
                                        story.audioUrl = obj.getString("character_mobile_image");
                                        story.videoUrl = obj.getString("is_new");
                                        story.genre = obj.getString("character_id");
                                        story.posterUrl = obj.getString("is_highlight");

                                        story.textUrl = obj.getString("illustration");

                                        // Tag keys go into tags and their values into related.
                                        // Both loops walk the same unchanged object, so
                                        // tags.get(i) pairs with related.get(i). A non-string
                                        // value fails the cast, and both lists stay unset for this
                                        // story.
                                        if (obj.has("tags")) {
                                            try {
                                                JSONObject tagsObject = obj.getJSONObject("tags");

                                                Iterator<String> keysItr = tagsObject.keys();
                                                ArrayList<String> keysList = new ArrayList<>();
                                                ArrayList<String> valuesList = new ArrayList<>();
                                                while (keysItr.hasNext()) {
                                                    String tagKey = keysItr.next();
                                                    keysList.add(tagKey);
                                                }

                                                Iterator<String> valuesItr = tagsObject.keys();
                                                while (valuesItr.hasNext()) {
                                                    String tagKey = valuesItr.next();
                                                    Object value = tagsObject.get(tagKey);
                                                    valuesList.add((String) value);
                                                }
                                                story.related = valuesList;
                                                story.tags = keysList;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        try {
                                            // no_plays may arrive as text or as a number. The
                                            // fallback stores the number as text.
                                            story.shareUrl = obj.getString("no_plays");
                                        } catch (Exception e) {
                                            story.shareUrl = String.valueOf(obj.getInt("no_plays"));
                                        }
                                        // Keeps the part before the first dash: "6-7" gives "6"
                                        // and "3-5" gives "3". This replaces the character_id
                                        // value assigned to genre above. A value without a dash
                                        // stays whole, and one that is not a plain integer fails
                                        // parseInt below, so the story joins no row.
                                        story.genre = obj.getString("age_group").split("-")[0];
                                        // The rows show the lower age from date.
                                        story.date = story.genre;
                                        // Only entries whose character_name equals this
                                        // character's slug (ignoring case) reach a row. Every
                                        // other entry is parsed and then dropped.
                                        if (obj.getString("character_name")
                                                .equalsIgnoreCase(character.slug)) {
                                            try {
                                                // Lower bound below 6 goes to the 3-5 row, 6 or 7 to
                                                // the 6-7 row, and 8 or more to the 8+ row. For
                                                // example, "3-5" gives 3 and the first row, "6-7"
                                                // gives 6 and the second, "9-12" gives 9 and the
                                                // third.
                                                if (Integer.parseInt(story.genre) < 6) {
                                                    stories3To5.add(story);
                                                } else if (Integer.parseInt(story.genre) > 5 &&
                                                        Integer.parseInt(story.genre) < 8) {
                                                    stories6To7.add(story);
                                                } else if (Integer.parseInt(story.genre) >= 8) {
                                                    stories8Plus.add(story);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Adapters are built once, after every section is read. Each gets its
                        // row's list and the click listener that indexes that same list, so
                        // adapter positions match list positions.
                        adapter3To5 = new HomeAdapter(stories3To5, getContext(), clickListener3To5);
                        recycler3To5.setAdapter(adapter3To5);

                        adapter6To7 = new HomeAdapter(stories6To7, getContext(), clickListener6To7);
                        recycler6To7.setAdapter(adapter6To7);

                        adapter8Plus = new HomeAdapter(stories8Plus, getContext(), clickListener8Plus);
                        recycler8Plus.setAdapter(adapter8Plus);

                        // An empty row hides both its heading and its recycler, so no empty
                        // heading shows.
                        if (stories3To5.size() == 0) {
                            text3To5.setVisibility(View.GONE);
                            recycler3To5.setVisibility(View.GONE);
                        }
                        if (stories6To7.size() == 0) {
                            text6To7.setVisibility(View.GONE);
                            recycler6To7.setVisibility(View.GONE);
                        }
                        if (stories8Plus.size() == 0) {
                            text8Plus.setVisibility(View.GONE);
                            recycler8Plus.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        // A malformed top-level or section object ends here. Entries already added
                        // stay in the lists, but no adapter is attached.
                        e.printStackTrace();
                    }

                }
            }, 300);
            // Get arguments from the previous fragment
            Bundle arguments = getArguments();
            if (arguments != null) {
                // getParcelable returns null if "hero" is absent, and the next lines read fields
                // from it.
                this.character = arguments.getParcelable("hero");

                // heroImage holds the colour string for the avatar circle. An unparseable value
                // makes Color.parseColor throw, and the outer catch logs and rethrows it.
                String selectedColor = this.character.heroImage;
                Log.d("TAG_COLOR", " color code is " + selectedColor);
                // The slug is shown as the name and heroName as the description. Glide loads intro
                // into the separator image and trailer into the avatar.
                nameText.setText(this.character.slug);
                descriptionText.setText(this.character.heroName);
                Glide.with(requireActivity())
                        .load(this.character.intro).into(separatorImage);

                Glide.with(requireActivity())
                        .load(this.character.trailer).into(avatarImage);

                // How the tint is applied depends on the background's drawable type. Other
                // drawable types are left untouched, and an empty colour string skips tinting.
                Drawable background = smallAvatarBackground.getBackground();
                if (!selectedColor.isEmpty()) {
                    if (background instanceof ShapeDrawable) {
                        ((ShapeDrawable) background).getPaint()
                                .setColor(Color.parseColor(selectedColor));
                    } else if (background instanceof GradientDrawable) {
                        ((GradientDrawable) background)
                                .setColor(Color.parseColor(selectedColor));
                    } else if (background instanceof ColorDrawable) {
                        ((ColorDrawable) background)
                                .setColor(Color.parseColor(selectedColor));
                    }
                }
            }
        } catch (Exception e) {
            // Logs under Volley's tag and rethrows, so a setup failure still reaches the caller.
            // None of the code after this block runs in that case.
            Log.e(com.android.volley.VolleyLog.TAG, "onViewCreatedCharactersFragment", e);
            throw e;
        }
        Log.d("POSITION", "in character fragment");
        // Adds the full-image fragment over main_frame rather than replacing, so this fragment
        // stays underneath. The back-stack entry lets back remove it. The character goes under
        // "character", read at tap time.
        avatarImage.setOnClickListener(v -> {
            Fragment gotoFrag = new CharacterFullImageFragment();
            try {
                /* set bundle */
                Bundle bundle = new Bundle();
                bundle.putParcelable("character", character);
                //Add Transition
                Slide slide = new Slide();
                slide.setSlideEdge(Gravity.RIGHT);
                slide.setStartDelay(0);
                slide.setDuration(200);
                gotoFrag.setArguments(bundle);
                gotoFrag.setExitTransition(slide);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.main_frame, gotoFrag);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                com.welvavia.app.utils.Snippets.logError("ex:", e, "IllegalStateException");
            }
        });

        // The drawer header is filled once from prefs. Later logins or logouts do not refresh it
        // while this view lives.
        userNameText.setText(prefs.getUserName());
        userEmailText.setText(prefs.getUserEmail());
        // The premium label is chosen only by the stored subscription flag.
        if (prefs.getSubscription())
            premiumStatusText.setText("vous êtes premium !");
        else
            premiumStatusText.setText("vous êtes invité(e)!");
        // getLogin is read on each tap, so after logout the next tap opens the guest drawer. Both
        // drawers are locked closed, so this is their only way to open.
        menuImage.setOnClickListener(v -> {
            if (prefs.getLogin())
                mainDrawer.openDrawer(Gravity.END);
            else
                guestDrawer.openDrawer(Gravity.END);
        });

        themeImage.setOnClickListener(view -> {
            // Flips the stored theme, then reads it back. True shows the night icon, the dark
            // background and white text. False shows the sun icon, the white background and grey
            // text. Colours change only in this handler.
            prefs.setTheme(!prefs.getTheme());
            if (prefs.getTheme()) {
                themeImage.setBackgroundResource(R.drawable.ic_baseline_nights_stay_24);
                scrollView.setBackground(getResources().getDrawable(R.drawable.home_bg));

                descriptionText.setTextColor(Color.parseColor("#FFFFFF"));
                bioText.setTextColor(Color.parseColor("#FFFFFF"));
                text3To5.setTextColor(Color.parseColor("#FFFFFF"));
                text6To7.setTextColor(Color.parseColor("#FFFFFF"));
                text8Plus.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                themeImage.setBackgroundResource(R.drawable.ic_wb_sunny_black_24dp);
                scrollView.setBackground(getResources().getDrawable(R.drawable.home_white_bg));
                descriptionText.setTextColor(Color.parseColor("#525252"));
                bioText.setTextColor(Color.parseColor("#525252"));
                text3To5.setTextColor(Color.parseColor("#525252"));
                text6To7.setTextColor(Color.parseColor("#525252"));
                text8Plus.setTextColor(Color.parseColor("#525252"));
            }
        });
        // Replaces this fragment with search, with a back-stack entry so back returns here.
        searchImage.setOnClickListener(view -> {
            Fragment gotoFrag = new SearchFragment();
            try {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_frame, gotoFrag);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        });
        // Same navigation as the search icon, and it also closes the logged-in drawer.
        searchButton.setOnClickListener(view -> {
            Fragment gotoFrag = new SearchFragment();
            try {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_frame, gotoFrag);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mainDrawer.closeDrawer(Gravity.END);
        });

        // Opens the system chooser with plain-text subject and body strings.
        shareButton.setOnClickListener(view -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Lune Conteuse\n");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Comme moi, grâce à Lune Conteuse, partagez un moment de complicité avec votre enfant, développez son imaginaire, améliorez ses fonctions cognitives, et gardez-le éloigné des écrans. Plus de 500 histoires inédites de 3 à 12 ans, dont 6 offertes.\n\n Télécharger l'application sur https://play.google.com/store/apps/details?id=com.example.luneconteuse&hl=fr");
            startActivity(Intent.createChooser(sendIntent, "Partager l'application via"));
        });
        // Same chooser as shareButton, but the store link goes in the subject and the body carries
        // only the text.
        share2Button.setOnClickListener(view -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "https://play.google.com/store/apps/details?id=com.example.luneconteuse&hl=fr");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Comme moi, grâce à Lune Conteuse, partagez un moment de complicité avec votre enfant, développez son imaginaire, améliorez ses fonctions cognitives, et gardez-le éloigné des écrans. Plus de 500 histoires inédites de 3 à 12 ans, dont 6 offertes.");
            startActivity(Intent.createChooser(sendIntent, "Partager l'application via"));
        });

        search2Button.setOnClickListener(view -> {
            Fragment gotoFrag = new SearchFragment();
            try {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_frame, gotoFrag);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mainDrawer.closeDrawer(Gravity.END);
        });

        // Opens the rating screen in place of this one, then closes the drawer.
        notationButton.setOnClickListener(view -> {
            Fragment gotoFrag = new RatingFragment();
            try {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_frame, gotoFrag);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mainDrawer.closeDrawer(Gravity.END);
        });

        // Clears only the login and subscription flags. Name, email and premium label keep their
        // old text until the view is created again.
        logoutButton.setOnClickListener(view -> {
            mainDrawer.closeDrawer(Gravity.END);
            prefs.setLogin(false);
            prefs.setSubscription(false);
        });

        // Both close buttons re-enable the Facebook button, which disables itself on tap. This is
        // the only path shown that turns it back on.
        closeNoUserButton.setOnClickListener(v -> {
            fbLoginButton.setEnabled(true);
            fbLoginButton.setClickable(true);
            guestDrawer.closeDrawer(Gravity.END);
        });

        closeUserButton.setOnClickListener(v -> {
            fbLoginButton.setEnabled(true);
            fbLoginButton.setClickable(true);
            mainDrawer.closeDrawer(Gravity.END);
        });

        // Opens the email login screen and finishes the host activity, so back does not return
        // here.
        emailLoginButton.setOnClickListener(v -> {
            Intent emailIntent = new Intent(requireActivity(), LoginActivity.class);
            startActivity(emailIntent);
            requireActivity().finish();
        });

        fbLoginButton.setOnClickListener(v -> {
            // Disabled first so repeated taps cannot start a second login. It stays disabled, even
            // in the offline case, until a close button re-enables it.
            fbLoginButton.setEnabled(false);
            fbLoginButton.setClickable(false);
            Bundle params = new Bundle();
            analytics.logEvent("LoginFacebookButtonClick", params);
            // With no network only an error message shows. Either way the guest drawer closes
            // afterwards.
            if (!StoryApplication.isNetworkAvailable(requireActivity().getApplicationContext())) {
                StoryApplication.showMessage(getContext(),
                        getString(R.string.error),
                        getString(R.string.network_error));
            } else {
                startFacebookLogin();
                // Any previous session is logged out before the new request. Passing this fragment
                // sends the login result back through the fragment. Only the "email" read
                // permission is requested.
                LoginManager.getInstance().logOut();
                List<String> permissionNeeds = Arrays.asList("email");
                LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
            }
            guestDrawer.closeDrawer(Gravity.END);
        });
        // Switches are set from prefs before any listener is attached, so this initial setChecked
        // writes nothing back.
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
        // Writes the key synchronously with commit, then calls selectDefaultAge. Only this switch
        // changes; its Bis partner shares the key but keeps its shown state until recreated.
        switch8Plus.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                prefs.editor.putString("8_yrs", "yes");
                prefs.editor.commit();
            } else {
                prefs.editor.putString("8_yrs", "no");
                prefs.editor.commit();
            }
            selectDefaultAge(this);

        });

        // Same pattern for the 6-7 key.
        switch6To7.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                prefs.editor.putString("6_7_yrs", "yes");
                prefs.editor.commit();
            } else {
                prefs.editor.putString("6_7_yrs", "no");
                prefs.editor.commit();
            }
            selectDefaultAge(this);

        });

        // Same pattern for the 3-5 key. selectDefaultAge can check this switch, which fires this
        // listener and writes "yes".
        switch3To5.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                prefs.editor.putString("3_5_yrs", "yes");
                prefs.editor.commit();
            } else {
                prefs.editor.putString("3_5_yrs", "no");
                prefs.editor.commit();
            }
            selectDefaultAge(this);

        });

        // Bis twin of switch8Plus, writing the same "8_yrs" key.
        switch8PlusBis.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                prefs.editor.putString("8_yrs", "yes");
                prefs.editor.commit();
            } else {
                prefs.editor.putString("8_yrs", "no");
                prefs.editor.commit();
            }
            selectDefaultAge(this);


        });

        // Bis twin of switch6To7, writing "6_7_yrs".
        switch6To7Bis.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                prefs.editor.putString("6_7_yrs", "yes");
                prefs.editor.commit();
            } else {
                prefs.editor.putString("6_7_yrs", "no");
                prefs.editor.commit();
            }
            selectDefaultAge(this);

        });

        // Bis twin of switch3To5, writing "3_5_yrs".
        switch3To5Bis.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                prefs.editor.putString("3_5_yrs", "yes");
                prefs.editor.commit();
            } else {
                prefs.editor.putString("3_5_yrs", "no");
                prefs.editor.commit();
            }
            selectDefaultAge(this);


        });

        // This recycler gets a layout manager in bindViews, and no adapter is set anywhere shown.
        spaceBottomRecycler.setVisibility(View.VISIBLE);


        // A right swipe on the scroll view acts like back, and a left swipe does nothing.
        scrollView.setOnTouchListener(new SwipeTouchListener(getContext()) {
            @Override
            public void onSwipeRight() {
                requireActivity().onBackPressed();
            }

            @Override
            public void onSwipeLeft() {

            }
        });
    }


    /**
     * Field initialisers run at construction, so these listeners already exist when the delayed
     * parse passes them to the adapters.
     */
    public ItemClickListener clickListener3To5 = this::onItemClick3To5;

    /**
     * A serial story opens SeriesFragment with the story under "hero". Any other story opens
     * StoryDetailFragment under "product". Both replace main_frame and add a back-stack entry, and
     * the position must be valid for stories3To5.
     */
    private void onItemClick3To5(int position, String slug) {
        if (isSerialStory(stories3To5, position)) {
            Fragment gotoFrag = new SeriesFragment();
            try {
                /* set bundle */
                Bundle bundle = new Bundle();
                bundle.putParcelable("hero", stories3To5.get(position));
                //Add Transition
                Slide slide = new Slide();
                slide.setSlideEdge(Gravity.RIGHT);
                slide.setStartDelay(0);
                slide.setDuration(200);
                gotoFrag.setArguments(bundle);
                gotoFrag.setExitTransition(slide);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_frame, gotoFrag);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                com.welvavia.app.utils.Snippets.logError("ex:", e, "IllegalStateException");
            }
        } else {
            Fragment gotoFrag = new StoryDetailFragment();
            try {
                /* set bundle */
                Bundle bundle = new Bundle();
                bundle.putParcelable("product", stories3To5.get(position));
                //Add Transition
                Slide slide = new Slide();
                slide.setSlideEdge(Gravity.RIGHT);
                slide.setStartDelay(0);
                slide.setDuration(200);
                gotoFrag.setArguments(bundle);
                gotoFrag.setExitTransition(slide);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_frame, gotoFrag);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                com.welvavia.app.utils.Snippets.logError("ex:", e, "IllegalStateException");
            }
        }
    }

    public ItemClickListener clickListener6To7 = this::onItemClick6To7;

    /**
     * Same routing as the 3-5 handler, over stories6To7.
     */
    private void onItemClick6To7(int position, String slug) {
        if (isSerialStory(stories6To7, position)) {
            Fragment gotoFrag = new SeriesFragment();
            try {
                /* set bundle */
                Bundle bundle = new Bundle();
                bundle.putParcelable("hero", stories6To7.get(position));
                //Add Transition
                Slide slide = new Slide();
                slide.setSlideEdge(Gravity.RIGHT);
                slide.setStartDelay(0);
                slide.setDuration(200);
                gotoFrag.setArguments(bundle);
                gotoFrag.setExitTransition(slide);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_frame, gotoFrag);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                com.welvavia.app.utils.Snippets.logError("ex:", e, "IllegalStateException");
            }
        } else {
            Fragment gotoFrag = new StoryDetailFragment();
            try {
                /* set bundle */
                Bundle bundle = new Bundle();
                bundle.putParcelable("product", stories6To7.get(position));
                //Add Transition
                Slide slide = new Slide();
                slide.setSlideEdge(Gravity.RIGHT);
                slide.setStartDelay(0);
                slide.setDuration(200);
                gotoFrag.setArguments(bundle);
                gotoFrag.setExitTransition(slide);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_frame, gotoFrag);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                com.welvavia.app.utils.Snippets.logError("ex:", e, "IllegalStateException");
            }
        }
    }

    public ItemClickListener clickListener8Plus = this::onItemClick8Plus;

    /**
     * Same routing as the 3-5 handler, over stories8Plus.
     */
    private void onItemClick8Plus(int position, String slug) {
        if (isSerialStory(stories8Plus, position)) {
            Fragment gotoFrag = new SeriesFragment();
            try {
                /* set bundle */
                Bundle bundle = new Bundle();
                bundle.putParcelable("hero", stories8Plus.get(position));
                //Add Transition
                Slide slide = new Slide();
                slide.setSlideEdge(Gravity.RIGHT);
                slide.setStartDelay(0);
                slide.setDuration(200);
                gotoFrag.setArguments(bundle);
                gotoFrag.setExitTransition(slide);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_frame, gotoFrag);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                com.welvavia.app.utils.Snippets.logError("ex:", e, "IllegalStateException");
            }
        } else {
            Fragment gotoFrag = new StoryDetailFragment();
            try {
                /* set bundle */
                Bundle bundle = new Bundle();
                bundle.putParcelable("product", stories8Plus.get(position));
                //Add Transition
                Slide slide = new Slide();
                slide.setSlideEdge(Gravity.RIGHT);
                slide.setStartDelay(0);
                slide.setDuration(200);
                gotoFrag.setArguments(bundle);
                gotoFrag.setExitTransition(slide);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_frame, gotoFrag);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                com.welvavia.app.utils.Snippets.logError("ex:", e, "IllegalStateException");
            }
        }
    }

    public boolean isSerialStory(List<Story> stories, int position) {
        // True when the episode number parses to a non-zero value, the saga flag parses to 1, and
        // the season text contains "Série" or "Conte". Example: episode "3", flag "1", season
        // "Série 2" gives true; flag "0" gives false. Stories with flag "0" pass the filter at
        // parse time, so a serial story must be a flagged one that also had "is_new". Non-numeric
        // text throws NumberFormatException out of the click handler.
        return (stories.size() > 0 && !stories.get(position).readerName.isEmpty()
                && stories.get(position).readerName != null
                && Integer.parseInt(stories.get(position).readerName) != 0
                && stories.get(position).duration != null
                && (Integer.parseInt(stories.get(position).duration) == 1
                || stories.get(position).duration == "1")
                && (stories.get(position).image.contains("Série") || stories.get(position).image.contains("Conte")));
    }

    /**
     * Must run before anything reads these fields. menuImage is assigned last, but still before
     * onViewCreated attaches its listener.
     */
    public final void bindViews(View root) {
        bioText = root.findViewById(R.id.textViewBio);
        themeImage = root.findViewById(R.id.themeImageView);
        // The sun icon is set whatever the stored theme is. The toggle handler is the only place
        // that switches it.
        themeImage.setBackgroundResource(R.drawable.ic_wb_sunny_black_24dp);
        scrollView = root.findViewById(R.id.nestedScrollView);
        closeUserButton = root.findViewById(R.id.closeMenuBtnUser);
        closeNoUserButton = root.findViewById(R.id.closeMenuBtnNoUser);
        searchImage = root.findViewById(R.id.searchImageView);
        shareButton = root.findViewById(R.id.share_btn);
        searchButton = root.findViewById(R.id.search_btn);
        share2Button = root.findViewById(R.id.share_btn2);
        notationButton = root.findViewById(R.id.notationBtn);
        search2Button = root.findViewById(R.id.search_btn2);
        logoutButton = root.findViewById(R.id.logout);
        guestDrawer = root.findViewById(R.id.drawerLayout2);
        // Locked closed, so a swipe cannot open the guest drawer; only menuImage can.
        guestDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        switch8Plus = root.findViewById(R.id.switch3);
        switch6To7 = root.findViewById(R.id.switch2);
        switch3To5 = root.findViewById(R.id.switch1);
        switch8PlusBis = root.findViewById(R.id.switch3bis);
        switch6To7Bis = root.findViewById(R.id.switch2bis);
        switch3To5Bis = root.findViewById(R.id.switch1bis);
        fbLoginButton = root.findViewById(R.id.fbLoginBtn);
        emailLoginButton = root.findViewById(R.id.loginEmailBtn);
        userEmailText = root.findViewById(R.id.user_email);
        userNameText = root.findViewById(R.id.user_name);
        premiumStatusText = root.findViewById(R.id.badgeLabel);
        mainDrawer = root.findViewById(R.id.drawerLayout);
        // Same lock for the logged-in drawer.
        mainDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        descriptionText = root.findViewById(R.id.tv_desc);
        nameText = root.findViewById(R.id.tv_name);
        text3To5 = root.findViewById(R.id.txt_3_5);
        text6To7 = root.findViewById(R.id.txt_6_7);
        text8Plus = root.findViewById(R.id.txt_8_plus);
        separatorImage = root.findViewById(R.id.img_sep_cortin);
        avatarImage = root.findViewById(R.id.small_avatar_img);
        recycler3To5 = root.findViewById(R.id.recyclerView_3_5);
        recycler6To7 = root.findViewById(R.id.recyclerView_6_7);
        recycler8Plus = root.findViewById(R.id.recyclerView_8_plus);
        spaceBottomRecycler = root.findViewById(R.id.recyclerView_space_bottom);
        backImage = root.findViewById(R.id.backImageView);
        // All rows scroll horizontally, left to right.
        recycler3To5.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recycler6To7.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recycler8Plus.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        spaceBottomRecycler.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The back arrow behaves like the right swipe on the scroll view.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().onBackPressed();
            }
        });
        menuImage = root.findViewById(R.id.menuImageView);
    }

    // Re-enables the 3-5 years group when every age group has been switched off
    public static void selectDefaultAge(CharacterFragment fragment) {

        // Values are compared with "no" ignoring case, so a missing or other value counts as on.
        // Example: 3-5 and 6-7 are "no" and 8+ is switched off. All three read "no", switch3To5
        // becomes checked, its listener writes "yes" and calls back here, and this call now sees
        // "yes" and stops.
        String age3_5 = fragment.prefs.getAge3To5Yrs();
        String age6_7 = fragment.prefs.getAge6To7Yrs();
        String age8_plus = fragment.prefs.getAge8Yrs();
        if ((age3_5.equalsIgnoreCase("no") &&
                age6_7.equalsIgnoreCase("no") && age8_plus.equalsIgnoreCase("no"))) {
            fragment.switch3To5.setChecked(true);
            fragment.switch3To5Bis.setChecked(true);
            // Also writes the key directly, so the preference becomes "yes" even when the switches
            // were already checked and no listener fired.
            fragment.prefs.editor.putString("3_5_yrs", "yes");
            fragment.prefs.editor.commit();
        }

    }

}
