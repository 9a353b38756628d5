/*
 * Static mutable fields that are read and written directly, with no accessors or locking; each
 * reader sees the value last assigned. Until assigned, appContext is null and lastActivity holds
 * an empty reference whose get() returns null. All three flags start true.
 */
package app.crash;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Shared state of the crash handler (CrashReportHandler) and the activity tracker
 * (ActivityLifecycleTracker). Whoever installs the handler sets appContext.
 */
public final class CrashState {

    /** When false, CrashReportHandler hands every exception to the previous handler. */
    public static boolean enabled = true;

    /** The application context the error activity is started from. */
    public static Context appContext;

    /** True while no activity is started (kept up to date by ActivityLifecycleTracker). */
    public static boolean isInBackground = true;

    /** When true, the error activity is also started for a crash in the background. */
    public static boolean allowInBackground = true;

    /** The last created activity other than the error activity; finished after a crash. */
    public static WeakReference<Activity> lastActivity = new WeakReference<>(null);

    /**
     * Private, so no instance is ever created.
     */
    private CrashState() {
    }
}
