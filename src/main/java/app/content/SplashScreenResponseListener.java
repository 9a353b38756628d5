/*
 * Splash-data listener on the main screen. It caches the response body in prefs under
 * key_json_data1 when the body has changed. It then queues a GET for the splash screen on the
 * application's shared request queue, with SplashJsonListener handling success and
 * ServerErrorListener handling failure.
 */
package app.content;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.welvavia.app.ui.activities.MainActivity;
import com.welvavia.app.utils.StoryApplication;

import java.util.Objects;

public class SplashScreenResponseListener implements Response.Listener<String> {

    public final MainActivity activity;

    public SplashScreenResponseListener(MainActivity activity) {

        this.activity = activity;
    }


    @Override
    public void onResponse(String response) {
        // The comparison ignores case. If the stored value is null, equalsIgnoreCase returns
        // false, so the response is saved.
        if (!response.equalsIgnoreCase(MainActivity.prefs.getKeyJsonData1())) {

            MainActivity.prefs.editor.putString("key_json_data1", response);
            // commit writes synchronously before the next request is built.
            MainActivity.prefs.editor.commit();
        }

        // Throws NullPointerException here if no activity was given, before any request is queued.
        Objects.requireNonNull(this.activity);
        VolleyLog.setTag("Volley");
        Log.isLoggable("Volley", Log.VERBOSE);

        RequestQueue queue = StoryApplication.getInstance().getRequestQueue();

        JsonStringRequest splashRequest = new JsonStringRequest(
                this.activity,
                Request.Method.GET,
                "https://api.example/wp-json/sdr/v1/splashscreen",
                new SplashJsonListener(this.activity),
                new ServerErrorListener(this.activity)
        );

        // Initial timeout is 0 ms and the retry count is -1. Under Volley's DefaultRetryPolicy, -1
        // leaves no attempt for a retry.
        splashRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(splashRequest);
    }
}
