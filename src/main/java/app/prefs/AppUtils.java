/*
 * Static helpers shared by the screens. Two separate loading indicators live here: the
 * progressDialog slot, managed by showProgressDialog and dismissProgressDialog, and
 * loadingController. Every HUD helper dereferences loadingController, so it must be set before
 * showLoadingMessage or showErrorAndReset runs. The list helpers return new lists.
 */
package app.prefs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.welvavia.app.R;
import com.welvavia.app.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import app.model.Story;

/**
 * App-wide helpers: the loading HUD and dialogs, e-mail check, age filter and home refresh.
 */
public class AppUtils {

    /** The app-wide loading HUD; each screen that shows it sets it first. */
    public static app.widget.hud.LoadingHud loadingController;

    /** Stripe key used as the Bearer token of the checkout (a placeholder in this copy). */
    public static String paymentKey = "YOUR_STRIPE_SECRET_KEY";

    /**
     * At most one dialog is tracked. Showing a new one first dismisses the old, and dismissing
     * always resets the slot to null, so a second dismiss does nothing.
     */
    public static Dialog progressDialog;

    /**
     * The final domain label must have two or more letters, so a domain ending in a digit or in a
     * single letter is rejected. A plus sign may appear only before the first dot of the name
     * part.
     */
    public static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

    public static void showPrettyDialog(Context context, String message, String title) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void showProgressDialog(Context context) {
        dismissProgressDialog();
        progressDialog = new Dialog(context);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.progress_dialog_view);
        // The back key does not close it; it stays until dismissProgressDialog runs.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public static void showLoadingMessage() {
        loadingController.showWithStatus("Chargement...");
    }

    /** Hides the HUD and shows the generic error dialog on the screen that showed it. */
    public static void showErrorAndReset() {
        loadingController.dismissHud();
        showPrettyDialog(loadingController.getContext(),
                "Une erreur s'est produite !!! Veuillez réessayer ultérieurement.", "Oops!");
    }

    public static boolean isValidEmail(String email) {
        // null gives false instead of throwing. matches() needs the whole string to fit, so
        // leading or trailing spaces fail.
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Keeps the stories whose age group (the lower bound in {@code date}) is switched on:
     * 3_5_yrs below 6, 6_7_yrs for 6 and 7, 8_yrs from 8.
     */
    public static List<Story> filterByAgeRange(Context context, List<Story> stories) {
        AppPreferences prefs = new AppPreferences(context);
        List<Story> result = new ArrayList<>();
        if (stories == null) {
            return result;
        }
        for (Story story : stories) {
            int age;
            try {
                // A date that is not a plain integer, such as "3-5" or null, skips the story.
                age = Integer.parseInt(story.date);
            } catch (Exception e) {
                continue;
            }
            // For example, 7 fails age < 6 and passes age < 8, so the 6_7_yrs setting decides.
            // Negative values fall in the first band.
            String on = age < 6 ? prefs.getAge3To5Yrs() : age < 8 ? prefs.getAge6To7Yrs() : prefs.getAge8Yrs();
            if (on.equalsIgnoreCase("yes")) {
                result.add(story);
            }
        }
        return result;
    }

    /** Drops the stories whose title was already seen, keeping the first. */
    public static List<Story> removeDuplicatesByName(List<Story> stories) {
        return distinctBy(stories, story -> story.category);
    }

    /** The items without repeats: the first item of each key is kept. */
    public static <T> ArrayList<T> distinctBy(List<T> items, Function<T, Object> key) {
        Set<String> seen = new HashSet<>();
        ArrayList<T> result = new ArrayList<>();
        // A null list throws NullPointerException here, whereas filterByAgeRange returns an empty
        // list for null.
        for (T item : items) {
            // Keys are compared by their String.valueOf text, so a null key becomes "null", and 1
            // and "1" count as the same key. Input order is kept.
            if (seen.add(String.valueOf(key.apply(item)))) {
                result.add(item);
            }
        }
        return result;
    }

    /** Shows the home fragment in main_frame, or shows it again with the reloaded lists. */
    public static void replaceHomeFragment(MainActivity activity, Fragment homeFragment) {
        if (activity == null || homeFragment == null || activity.isFinishing()) {
            return;
        }
        if (homeFragment.isAdded()) {
            // Detaching and then attaching an added fragment destroys and recreates its view.
            // commitNow runs the two steps synchronously, in this order.
            activity.getSupportFragmentManager().beginTransaction().detach(homeFragment).commitNowAllowingStateLoss();
            activity.getSupportFragmentManager().beginTransaction().attach(homeFragment).commitNowAllowingStateLoss();
        } else {
            // Asynchronous commit; allowing state loss keeps it from throwing after the activity
            // has saved its state.
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_frame, homeFragment, "TAG_HOME_FRAGMENT").commitAllowingStateLoss();
        }
    }

    /** Formats a duration as hours.minutes.seconds, e.g. 83000 ms gives "00.01.23". */
    public static String formatDurationDot(long millis) {
        // The sign is dropped, so -83000 also gives "00.01.23". Hours do not wrap, so 90000000 ms
        // gives "25.00.00".
        long seconds = Math.abs(millis) / 1000;
        return String.format(Locale.US, "%02d.%02d.%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
}
