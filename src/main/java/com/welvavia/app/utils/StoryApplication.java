/*
 * Application created once per process before any activity: onCreate stores itself and the context
 * in statics, initialises the Facebook SDK, registers the lifecycle tracker and installs the crash
 * handler. Every screen queues requests through getInstance().addToRequestQueue, which tags them
 * and builds the Volley queue on first use; the "stories.server" system property, when set, sends
 * both queued requests and streamed media URLs to another server.
 */
package com.welvavia.app.utils;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;

import app.crash.ActivityLifecycleTracker;
import app.crash.CrashReportHandler;
import app.crash.CrashState;
import app.prefs.AppUtils;

/**
 * The application: holds the Volley request queue and the app-wide helpers.
 */
public class StoryApplication extends Application {

    public static final String TAG = StoryApplication.class.getSimpleName();

    public static Context appContext;

    private static StoryApplication instance;

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line runs.
        instance = this;
        appContext = getApplicationContext();
        FacebookSdk.sdkInitialize(appContext);
        CrashState.appContext = appContext;
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        // The crash screen's handler goes in front of the one in place, once per process.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The check keeps a second onCreate in the same process from wrapping the crash handler
        // around itself; the handler being replaced is passed to the new one.
        if (!(previous instanceof CrashReportHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(previous));
        }
    }

    public static synchronized StoryApplication getInstance() {
        return instance;
    }

    /**
     * The queue, with its disk cache. When the system property "stories.server" is set, the scheme
     * and host of every URL are replaced with it.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Read only when the queue is first built: changing the property later does not
            // redirect the queue's requests, though rewrite reads it on every call.
            final String server = System.getProperty("stories.server");
            if (server == null) {
                requestQueue = Volley.newRequestQueue(getApplicationContext());
            } else {
                // HurlStack calls the rewriter for each request URL before connecting.
                requestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                    @Override
                    public String rewriteUrl(String originalUrl) {
                        return rewrite(originalUrl);
                    }
                }));
            }
        }
        return requestQueue;
    }

    /**
     * Replaces the scheme and host of the URL with the "stories.server" setting, if it is set ("|", which
     * some URLs carry raw, is sent encoded).
     */
    public static String rewrite(String url) {
        String server = System.getProperty("stories.server");
        if (server == null) {
            return url;
        }
        return url.replaceFirst("^[a-zA-Z]+://[^/]+", server).replace("|", "%7C");
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // All callers in these files pass the same tag, so cancelling by tag would cancel them all
        // together.
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showMessage(Context context, String title, String message) {
        // AppUtils takes the message before the title.
        AppUtils.showPrettyDialog(context, message, title);
    }

    public static void applyTextColor(TextView view, int colorRes) {
        view.setTextColor(ContextCompat.getColor(view.getContext(), colorRes));
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }
}
