/*
 * Displays one story's text screen with its header image, reading settings and side menus.
 * onViewCreated takes the Story from saved state or from the "product" argument, binds every view,
 * decodes the favourite and downloaded lists from preferences JSON, and then wires the listeners.
 * The header load goes through StoryImageLoadListener. The text comes from a Volley POST keyed by
 * the story slug and is handled by TextResponseListener and TextErrorListener. Six age switches
 * write yes/no strings through AppPreferences, and selectYoungestAgeIfNoneSet keeps at least one
 * age band on.
 */
package app.ui.fragments;

import android.content.Intent;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvavia.app.R;
import com.welvavia.app.ui.activities.LoginActivity;
import com.welvavia.app.ui.activities.MainActivity;
import com.welvavia.app.utils.StoryApplication;

import app.callback.MessageListener;
import app.model.Story;
import app.prefs.AppPreferences;
import app.prefs.AppUtils;
import app.prefs.SwipeTouchListener;

import developer.shivam.crescento.CrescentoImageView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements MessageListener so it can be stored in MainActivity.eventLogger. Its public fields
 * headerImage and currentStory are read by StoryImageLoadListener, which receives this fragment.
 */
public class StoryTextFragment extends Fragment implements MessageListener {
    public NestedScrollView storyScrollView;
    public ImageView themeButton, backButton, menuButton, closeMenuUserButton, closeMenuNoUserButton, overlayImage;
    public TextView increaseFontButton, decreaseFontButton, logoutButton, userEmailText, userNameText, premiumBadgeText;
    public DrawerLayout drawerLayout, secondaryDrawerLayout;
    public ConstraintLayout facebookLoginButton, emailLoginButton;
    /**
     * Each age band has a plain switch and an Alt twin. Both switches of a pair are set from the
     * same preference and write the same key.
     */
    public Switch ageSwitch3To5, ageSwitch6To7, ageSwitch8Plus, ageSwitch3To5Alt, ageSwitch6To7Alt, ageSwitch8PlusAlt;
    public TextView storyTitleText, storyTextView, shareButton, searchButton, shareLinkButton, ratingButton, searchButton2;
    public Story currentStory;
    public AppPreferences userPrefs;
    /**
     * Both lists are decoded from preferences JSON in onViewCreated and replaced by an empty list
     * when nothing is stored, so code after that step can use them without a null check.
     */
    public ArrayList<Story> favoriteStories;
    public ArrayList<Story> downloadedStories;
    public CrescentoImageView headerImage;

    /**
     * Passed to TextView.setTextSize, which treats the number as scaled pixels. The font buttons
     * keep it between 6 and 24.
     */
    public Integer fontSize = 14;
    /**
     * genreId receives the story slug and becomes the genre_id query parameter of the text
     * request.
     */
    public String storyText, genreId = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_textview, container, false);
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setHasOptionsMenu(true) makes the host call this fragment's options menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onMessage(String message) {
        // A message can arrive while the fragment is detached, when getContext returns null, or
        // before onViewCreated has set userPrefs and currentStory. In both cases the method
        // returns early.
        if (getContext() == null) {
            return;
        }
        if (userPrefs == null || currentStory == null) {
            return;
        }
        // A message concerns this screen only when the stored play id matches the story slug,
        // compared without regard to case.
        boolean currentlyPlaying = userPrefs.getPlayId().equalsIgnoreCase(currentStory.slug);
        
        if (currentlyPlaying) {
            if (message.equalsIgnoreCase("download")) {
            } else if (message.equalsIgnoreCase("play") || message.equalsIgnoreCase("pause")) {
            } else if (message.equalsIgnoreCase("downloading")) {
            }
        } else {
            if (message.equalsIgnoreCase("download") || message.equalsIgnoreCase("download_limit_number_offline")) {
            } else if (message.equalsIgnoreCase("downloading")) {
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Saved state is read first. A "product" argument read further down replaces it, so the
        // arguments win when both exist.
        if (savedInstanceState != null) currentStory = savedInstanceState.getParcelable("item");
        Log.d("POSITION", "in textview FRAGMENT");
        // A new AppPreferences is built on each view creation, and every listener below reads and
        // writes through this instance.
        userPrefs = new AppPreferences(getContext());
        requireActivity().getFilesDir();

        overlayImage = view.findViewById(R.id.overlayImageView);
        storyScrollView = view.findViewById(R.id.nestedScrollView);
        storyTitleText = view.findViewById(R.id.textView3);
        storyTextView = view.findViewById(R.id.textView42);
        closeMenuUserButton = view.findViewById(R.id.closeMenuBtnUser);
        closeMenuNoUserButton = view.findViewById(R.id.closeMenuBtnNoUser);
        ImageView searchImage = view.findViewById(R.id.searchImageView);
        shareButton = view.findViewById(R.id.share_btn);
        searchButton = view.findViewById(R.id.search_btn);
        shareLinkButton = view.findViewById(R.id.share_btn2);
        ratingButton = view.findViewById(R.id.notationBtn);
        searchButton2 = view.findViewById(R.id.search_btn2);
        logoutButton = view.findViewById(R.id.logout);
        drawerLayout = view.findViewById(R.id.drawerLayout);
        // Both drawers are locked closed, so they cannot be swiped open. They open only through
        // the menu button and close only through closeDrawer calls.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        secondaryDrawerLayout = view.findViewById(R.id.drawerLayout2);
        secondaryDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        userEmailText = view.findViewById(R.id.user_email);
        userNameText = view.findViewById(R.id.user_name);
        premiumBadgeText = view.findViewById(R.id.badgeLabel);
        facebookLoginButton = view.findViewById(R.id.fbLoginBtn);
        emailLoginButton = view.findViewById(R.id.loginEmailBtn);
        ageSwitch8Plus = view.findViewById(R.id.switch3);
        ageSwitch6To7 = view.findViewById(R.id.switch2);
        ageSwitch3To5 = view.findViewById(R.id.switch1);
        ageSwitch8PlusAlt = view.findViewById(R.id.switch3bis);
        ageSwitch6To7Alt = view.findViewById(R.id.switch2bis);
        ageSwitch3To5Alt = view.findViewById(R.id.switch1bis);
        themeButton = view.findViewById(R.id.themeImageView);
        backButton = view.findViewById(R.id.backImageView);
        menuButton = view.findViewById(R.id.menuImageView);
        headerImage = view.findViewById(R.id.header_image);
        CrescentoImageView layerImage = view.findViewById(R.id.img_layer);
        increaseFontButton = view.findViewById(R.id.textView43);
        decreaseFontButton = view.findViewById(R.id.textView44);
        // The shared loading controller is replaced with one built on this context before the
        // loading message for the text request is shown.
        AppUtils.loadingController = new app.widget.hud.LoadingHud(getContext());

        Gson gson = new Gson();
        String json = userPrefs.getStoryFavoris();
        Type type = new TypeToken<List<Story>>() {}.getType();
        favoriteStories = new ArrayList<>();
        // Gson returns null for a null or empty JSON string, so the check below turns a missing
        // preference into an empty list.
        favoriteStories = gson.fromJson(json, type);
        if (favoriteStories == null) {
            favoriteStories = new ArrayList<>();
        }
        Gson downloadGson = new Gson();
        // The download list is decoded the same way, with the same fallback to an empty list.
        json = userPrefs.getDownload();
        type = new TypeToken<List<Story>>() {}.getType();
        downloadedStories = new ArrayList<>();
        downloadedStories = downloadGson.fromJson(json, type);
        if (downloadedStories == null) {
            downloadedStories = new ArrayList<>();
        }
        // The host activity must be a MainActivity, or this cast throws ClassCastException.
        MainActivity mainActivity = (MainActivity) requireActivity();
        // Stores this fragment in a static field of MainActivity, so it can still be called after
        // its view is gone. The guards in onMessage cover that case.
        MainActivity.eventLogger = this;

        Bundle args = getArguments();
        if (args != null) {
            currentStory = args.getParcelable("product");
        }

        backButton.setOnClickListener(new FragmentBackClickListener(this));

        userNameText.setText(userPrefs.getUserName());
        userEmailText.setText(userPrefs.getUserEmail());
        // The badge text follows the subscription flag as it reads when the view is created.
        if (userPrefs.getSubscription()) {
            premiumBadgeText.setText("vous êtes premium !");
        } else {
            premiumBadgeText.setText("vous êtes invité(e)!");
        }
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login flag picks which drawer opens: logged-in users get the first drawer
                // and everyone else gets the second.
                if (userPrefs.getLogin()) {
                    drawerLayout.openDrawer(Gravity.END);
                } else {
                    secondaryDrawerLayout.openDrawer(Gravity.END);
                }
            }
        });


        themeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored theme flag is flipped and then read back. True gives the dark
                // background with white text; false gives the light background with black text.
                userPrefs.setTheme(!userPrefs.getTheme());
                if (userPrefs.getTheme()) {
                    storyScrollView.setBackground(getResources().getDrawable(R.drawable.home_bg));
                    storyTextView.setTextColor(Color.parseColor("#FFFFFF"));

                } else {
                    storyScrollView.setBackground(getResources().getDrawable(R.drawable.home_white_bg));
                    storyTextView.setTextColor(Color.parseColor("#000000"));
                }
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the main frame with the search screen and adds the transaction to the
                // back stack, so back returns to this story. An IllegalStateException from the
                // transaction is caught, and the drawer still closes.
                SearchFragment searchFragment = new SearchFragment();
                try {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.main_frame, searchFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                drawerLayout.closeDrawer(Gravity.END);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both share buttons send plain text through a chooser. This one puts the app name
                // in the subject and the pitch with the store link in the body; the second button
                // moves the link into the subject.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // shareSubject holds the name and shareText the whole pitch.
                String shareSubject = "Lune conteuse\n";
                String shareText = "Comme moi, grâce à Lune Conteuse, partagez un moment de complicité avec votre enfant, développez son imaginaire, améliorez ses fonctions cognitives, et gardez-le éloigné des écrans. Plus de 500 histoires inédites de 3 à 12 ans, dont 6 offertes.\n\n Télécharger l'application sur https://play.google.com/store/apps/details?id=com.example.storyapp&hl=fr";

                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(sharingIntent, "Partager l\'application via"));
            }
        });

        shareLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareSubject = "https://play.google.com/store/apps/details?id=com.example.storyapp&hl=fr";
                String shareText = "Comme moi, grâce à Lune Conteuse, partagez un moment de complicité avec votre enfant, développez son imaginaire, améliorez ses fonctions cognitives, et gardez-le éloigné des écrans. Plus de 500 histoires inédites de 3 à 12 ans, dont 6 offertes.";

                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(sharingIntent, "Partager l\'application via"));
            }
        });

        searchButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same navigation as the first search button, but a caught IllegalStateException
                // is dropped without printing anything.
                SearchFragment searchFragment = new SearchFragment();
                try {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.main_frame, searchFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } catch (IllegalStateException e) {
                }
                drawerLayout.closeDrawer(Gravity.END);
            }
        });

        ratingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same replace-and-back-stack pattern as search, but it opens the rating screen.
                RatingFragment ratingFragment = new RatingFragment();
                try {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.main_frame, ratingFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                drawerLayout.closeDrawer(Gravity.END);
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.END);
                // Only the login and subscription flags are cleared. The name, email and badge
                // texts stay as they were set, and the next menu tap opens the second drawer
                // because the menu button reads the login flag.
                userPrefs.setLogin(false);
                userPrefs.setSubscription(false);
            }
        });


        closeMenuNoUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-enables the Facebook login button, which its own click handler disables.
                facebookLoginButton.setEnabled(true);
                facebookLoginButton.setClickable(true);
                secondaryDrawerLayout.closeDrawer(Gravity.END);
            }
        });


        closeMenuUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookLoginButton.setEnabled(true);
                facebookLoginButton.setClickable(true);
                drawerLayout.closeDrawer(Gravity.END);
            }
        });

        emailLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts LoginActivity and finishes the host activity, so going back from the
                // login screen does not return to this story.
                Intent mainIntent = new Intent(requireActivity(), LoginActivity.class);
                startActivity(mainIntent);
                requireActivity().finish();
            }
        });



        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookLoginButton.setEnabled(false);
                facebookLoginButton.setClickable(false);
                Bundle params = new Bundle();
                // lève une NullPointerException
                throw null;
            }
        });

        // Initial states are set before any change listener is attached below, so these setChecked
        // calls write nothing back. The value "yes" is compared without regard to case; any other
        // value leaves both switches of the pair unchecked.
        if (userPrefs.getAge3To5Yrs().equalsIgnoreCase("yes")) {
            ageSwitch3To5.setChecked(true);
            ageSwitch3To5Alt.setChecked(true);
        } else {
            ageSwitch3To5.setChecked(false);
            ageSwitch3To5Alt.setChecked(false);
        }

        if (userPrefs.getAge6To7Yrs().equalsIgnoreCase("yes")) {
            ageSwitch6To7.setChecked(true);
            ageSwitch6To7Alt.setChecked(true);
        } else {
            ageSwitch6To7.setChecked(false);
            ageSwitch6To7Alt.setChecked(false);
        }

        if (userPrefs.getAge8Yrs().equalsIgnoreCase("yes")) {
            ageSwitch8Plus.setChecked(true);
            ageSwitch8PlusAlt.setChecked(true);
        } else {
            ageSwitch8Plus.setChecked(false);
            ageSwitch8PlusAlt.setChecked(false);
        }

        // Each age switch commits "yes" or "no" under its band's key and then runs the helper,
        // which turns the 3-5 pair back on if every band is now off.
        ageSwitch8Plus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    userPrefs.editor.putString("8_yrs", "yes");
                    userPrefs.editor.commit();
                } else {
                    userPrefs.editor.putString("8_yrs", "no");
                    userPrefs.editor.commit();
                }
                StoryTextFragment.selectYoungestAgeIfNoneSet(StoryTextFragment.this);
            }
        });

        ageSwitch6To7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    userPrefs.editor.putString("6_7_yrs", "yes");
                    userPrefs.editor.commit();
                } else {
                    userPrefs.editor.putString("6_7_yrs", "no");
                    userPrefs.editor.commit();
                }
                StoryTextFragment.selectYoungestAgeIfNoneSet(StoryTextFragment.this);
            }
        });

        // The 3-5 switch is the one the helper checks, so this listener can also run from inside
        // the helper and write "yes" again.
        ageSwitch3To5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    userPrefs.editor.putString("3_5_yrs", "yes");
                    userPrefs.editor.commit();
                } else {
                    userPrefs.editor.putString("3_5_yrs", "no");
                    userPrefs.editor.commit();
                }
                StoryTextFragment.selectYoungestAgeIfNoneSet(StoryTextFragment.this);
            }
        });

        ageSwitch8PlusAlt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    userPrefs.editor.putString("8_yrs", "yes");
                    userPrefs.editor.commit();
                } else {
                    userPrefs.editor.putString("8_yrs", "no");
                    userPrefs.editor.commit();
                }
                StoryTextFragment.selectYoungestAgeIfNoneSet(StoryTextFragment.this);
            }
        });

        ageSwitch6To7Alt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    userPrefs.editor.putString("6_7_yrs", "yes");
                    userPrefs.editor.commit();
                } else {
                    userPrefs.editor.putString("6_7_yrs", "no");
                    userPrefs.editor.commit();
                }
                StoryTextFragment.selectYoungestAgeIfNoneSet(StoryTextFragment.this);
            }
        });

        ageSwitch3To5Alt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    userPrefs.editor.putString("3_5_yrs", "yes");
                    userPrefs.editor.commit();
                } else {
                    userPrefs.editor.putString("3_5_yrs", "no");
                    userPrefs.editor.commit();
                }
                StoryTextFragment.selectYoungestAgeIfNoneSet(StoryTextFragment.this);
            }
        });

        // The overlay is shown until it is tapped once. The tap stores overlayModal as true, which
        // keeps it hidden on every later view of this screen.
        if (userPrefs.prefs.getBoolean("overlayModal", false)) {
            overlayImage.setVisibility(View.GONE);
        } else {
            overlayImage.setVisibility(View.VISIBLE);
        }
        overlayImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPrefs.editor.putBoolean("overlayModal", true);
                userPrefs.editor.commit();
                overlayImage.setVisibility(View.GONE);
            }
        });

        increaseFontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From the default of 14, ten taps reach the upper bound of 24 and further taps
                // change nothing. The decrease button stops at 6 after eight taps from 14.
                if (fontSize < 24) {
                    fontSize = fontSize + 1;
                    storyTextView.setTextSize(fontSize);
                }
            }
        });

        decreaseFontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fontSize > 6) {
                    fontSize = fontSize - 1;
                    storyTextView.setTextSize(fontSize);
                }
            }
        });


        new MainActivity();

        // currentStory must be set by this point, from saved state or arguments. The title view
        // shows the story's category.
        storyTitleText.setText(currentStory.category);
        // StoryImageLoadListener may start a second, cross-faded load into the same view when the
        // image is wider than 1700 px.
        Glide.with(requireActivity())
                .load(currentStory.textUrl)
                .listener(new StoryImageLoadListener(this))
                .into(headerImage);

        // Récupération du texte de l'histoire depuis le backend
        genreId = currentStory.slug;
        String url = "https://stories.example/wp-json/sdr/v1/storytext/";
        // Drops the base endpoint's entry from Volley's cache, both by invalidating it and by
        // removing it, before the request is queued.
        StoryApplication.getInstance().getRequestQueue().getCache().invalidate(url, true);
        StoryApplication.getInstance().getRequestQueue().getCache().remove(url);

        // Affichage du loading
        AppUtils.showLoadingMessage();

        // Création et ajout de la requête
        String requestUrl = "https://stories.example/wp-json/sdr/v1/storytext/?genre_id=" + genreId;
        // POSTs to the text endpoint with the slug in the query. Results go to
        // TextResponseListener and errors to TextErrorListener, both given this fragment. With the
        // 5000 ms timeout and Volley's default of one retry with multiplier 1, the retry waits
        // 10000 ms.
        StringRequest postRequest = new StringRequest(Request.Method.POST, requestUrl,
                new TextResponseListener(this),
                new TextErrorListener(this));

        // Ajout de la requête à la file d'attente
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued under the tag string_req_pos. The base URL's cache entry is invalidated again
        // right after queuing.
        StoryApplication.getInstance().addToRequestQueue(postRequest, "string_req_pos");
        StoryApplication.getInstance().getRequestQueue().getCache().invalidate(url, true);

        // Configuration du swipe
        storyScrollView.setOnTouchListener(new SwipeTouchListener(getContext()) {
            // A right swipe on the scroll view triggers the activity's back handling; left swipes
            // do nothing.
            @Override
            public void onSwipeRight() {
                requireActivity().onBackPressed();
            }
            
            @Override
            public void onSwipeLeft() {
                // Swipe gauche non géré pour cette page
            }
        });

    }

    /**
     * If all three age values read back as "no", checks both 3-5 switches and commits 3_5_yrs as
     * "yes", so at least one band stays selected. Example: with 6-7 and 8+ off, turning 3-5 off
     * writes "no", the helper then sees no, no, no and turns 3-5 back on. The setChecked calls
     * here can fire the switches' own listeners, which write the same key.
     */
    public static void selectYoungestAgeIfNoneSet(StoryTextFragment fragment) {
        String age3to5Yrs = fragment.userPrefs.getAge3To5Yrs();
        String age6to7Yrs = fragment.userPrefs.getAge6To7Yrs();
        String age8Yrs = fragment.userPrefs.getAge8Yrs();
        if (age3to5Yrs.equalsIgnoreCase("no") && age6to7Yrs.equalsIgnoreCase("no") && age8Yrs.equalsIgnoreCase("no")) {
            fragment.ageSwitch3To5.setChecked(true);
            fragment.ageSwitch3To5Alt.setChecked(true);
            fragment.userPrefs.editor.putString("3_5_yrs", "yes");
            fragment.userPrefs.editor.commit();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stores the story under "item", the key onViewCreated reads back when the view is
        // rebuilt.
        outState.putParcelable("item", currentStory);
    }
}
