/*
 * Decides what happens to an uncaught exception while the handler is enabled. A crash within three
 * seconds of the last recorded one goes to the wrapped handler. Otherwise the new crash time is
 * stored, and the error activity is launched with the stack trace, or the wrapped handler takes
 * over when the app is in the background and that is not allowed. Paths that are not handed off
 * finish the last tracked activity and end the process, and when disabled the handler only
 * delegates.
 */
package app.crash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.rohitss.uceh.UCEDefaultActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Handles uncaught exceptions: starts the error activity with the stack trace or hands the
 * exception to the previous handler, then ends the process.
 * <p/>
 * If the app crashed less than three seconds before, the error activity is not started again
 * to prevent restart-loops.
 */
public final class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    /**
     * May be null; then the enabled paths fall through to finishing the activity and killing the
     * process, and the disabled path does nothing.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReportHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (CrashState.enabled) {
            Log.e("UCEHandler", "App crashed, executing UCEHandler's UncaughtExceptionHandler", throwable);

            final SharedPreferences prefs = CrashState.appContext.getSharedPreferences("uceh_preferences", Context.MODE_PRIVATE);
            // -1 means no crash is recorded yet, so the first crash is never seen as recent
            // because the gap is far over three seconds.
            final long lastCrashTimestamp = prefs.getLong("last_crash_timestamp", -1);
            final long timestamp = (new Date()).getTime();

            // A stored time later than now, as after a clock change, is not treated as recent.
            // Example: last 10000, now 11500 gives 1500 ms, under 3000, so this counts as a repeat
            // crash.
            if (lastCrashTimestamp <= timestamp && timestamp - lastCrashTimestamp < 3000) {
                Log.e("UCEHandler", "App already crashed recently, not starting custom error activity because we "
                        + "could enter a restart loop. Are you sure that your app does not "
                        + "crash directly on init?", throwable);

                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, throwable);
                    return;
                }
            } else {
                // commit writes synchronously, so the time is saved before the process is killed
                // below.
                CrashState.appContext.getSharedPreferences("uceh_preferences", Context.MODE_PRIVATE).edit().putLong("last_crash_timestamp", (new Date()).getTime()).commit();

                if (!CrashState.isInBackground || CrashState.allowInBackground) {
                    final Intent intent = new Intent(CrashState.appContext, UCEDefaultActivity.class);
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    throwable.printStackTrace(pw);
                    String stackTraceString = sw.toString();
                    final int MAX_STACK_TRACE_SIZE = 131071; //128 KB - 1
                    if (stackTraceString.length() > MAX_STACK_TRACE_SIZE) {
                        String disclaimer = " [stack trace too large]";
                        // The 24-character note replaces the tail, so the result is exactly 131071
                        // characters long.
                        stackTraceString = stackTraceString.substring(0, MAX_STACK_TRACE_SIZE - disclaimer.length()) + disclaimer;
                    }
                    intent.putExtra("EXTRA_STACK_TRACE", stackTraceString);

                    // A new task is required when starting from the application context, and
                    // clearing the task drops the crashed app's activity stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    CrashState.appContext.startActivity(intent);
                } else if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, throwable);
                    return;
                }
            }

            Activity lastActivity = CrashState.lastActivity.get();
            if (lastActivity != null) {
                lastActivity.finish();
                CrashState.lastActivity.clear();
            }

            // killProcess is followed by System.exit as a second way to end the process.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        } else if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
