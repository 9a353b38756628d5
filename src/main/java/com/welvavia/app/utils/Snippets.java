/*
 * Static one-line helpers for strings, logging and the shared Volley queue; the queue helpers go
 * through StoryApplication.getInstance(), so the application must have been created first.
 */
package com.welvavia.app.utils;

import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.util.HashMap;

/**
 * Small snippets that several files share: string building, logging and request-queue calls.
 */
public class Snippets {

    /** a + b + c. */
    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /** sb.append(a).append(b).toString(). */
    public static String appendBoth(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    /** new StringBuilder(s). */
    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }

    /** A map with the two entries. */
    public static HashMap<String, String> mapOf(String k1, String v1, String k2, String v2) {
        // Equal keys leave a single entry holding v2.
        HashMap<String, String> map = new HashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }

    /** Log.e(tag, e + suffix). */
    public static void logError(String tag, Object e, String suffix) {
        // e becomes text through string concatenation, so a null e logs "null" and throws nothing.
        Log.e(tag, e + suffix);
    }

    /** Invalidates the url in the cache and returns the app's queue. */
    public static RequestQueue invalidateAndGetQueue(Cache cache, String url, boolean fullExpire) {
        // With fullExpire true Volley treats the entry as fully expired; false only marks it for
        // refresh, so the cached copy may still be served first.
        cache.invalidate(url, fullExpire);
        return StoryApplication.getInstance().getRequestQueue();
    }

    /** Queues the request under the tag and returns the app's queue. */
    public static RequestQueue addAndGetQueue(Request<?> request, String tag) {
        StoryApplication.getInstance().addToRequestQueue(request, tag);
        return StoryApplication.getInstance().getRequestQueue();
    }

    /** sb.append(e).toString(). */
    public static String appendTo(Object e, StringBuilder sb) {
        // Used for error log lines: the builder already holds the prefix, and the error's toString
        // is appended to it.
        return sb.append(e).toString();
    }
}
