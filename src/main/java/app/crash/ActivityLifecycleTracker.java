/*
 * Keeps shared crash state current from activity lifecycle callbacks. Each created activity other
 * than the crash screen becomes the weak last-activity reference. A counter of started activities
 * rises on each start and falls on each stop, and the app is flagged as in the background when it
 * returns to zero.
 */
package app.crash;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.rohitss.uceh.UCEDefaultActivity;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    public final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public int startedCount = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // The crash screen is left out so the crash handler finishes the app's own last screen,
        // not the error activity.
        if (activity.getClass() != UCEDefaultActivity.class) {
            CrashState.lastActivity = new WeakReference<>(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // When stops follow their starts the count here is at least 1, so a start clears the
        // background flag.
        CrashState.isInBackground = ++startedCount == 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        CrashState.isInBackground = --startedCount == 0;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
