/*
 * Static playback helpers that share MainActivity's player state. loadTracks turns a playlist JSON
 * into parallel lists of track URLs and durations plus their total. startPlayback builds a stats
 * record for the current track and starts currentPlayer on the UI thread. stopAndReport completes
 * that record, appends it to the "play_json" backlog in preferences, posts the backlog and pauses.
 * postStats sends the backlog and clears it on a "200 OK" reply. loadTracks has to run first,
 * since stopAndReport reads trackDurations up to trackIndex.
 */
package app.content;

import android.media.MediaPlayer;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Cache;
import com.android.volley.VolleyLog;
import com.welvavia.app.ui.activities.MainActivity;
import com.welvavia.app.utils.StoryApplication;

import app.prefs.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackActivity extends MainActivity
{
    /**
     * Stats record for the track now playing. startPlayback replaces it, and stopAndReport adds
     * the progress before appending it to the backlog.
     */
    public static JSONObject playbackStats;

    // Helper method for loading players & get trackt duration/total time
    public static void loadTracks(String trackJson)
    {
        // State is reset before parsing, so a playlist whose root fails to parse leaves empty
        // lists and a zero total rather than the previous playlist's values.
        trackDurations = new ArrayList<>();
        trackUrls = new ArrayList<>();
        trackIndex = 0;
        totalSeconds = 0;
        seekOffset = 0;
        if (currentPlayer != null && currentPlayer.isPlaying())
        {
            currentPlayer.pause();
        }
        JSONArray tracks, durations;
        try
        {
            JSONObject playlist = new JSONObject(trackJson);
            tracks = playlist.getJSONArray("tracks");
            durations = playlist.getJSONArray("durations");

            int dur;
            for (int i = 0; i < tracks.length(); i++)
            {
                try
                {
                    // Durations are matched to tracks by index. If durations is shorter than
                    // tracks, getString throws, the fallback getInt throws again, and the outer
                    // handler ends the loop with the remaining tracks not loaded.
                    String duration = durations.getString(i);
                    if (duration.equalsIgnoreCase("")) {
                        dur = 0;
                    }
                    else if(!prefs.getSubscription() && i == 1 && !prefs.prefs.getBoolean("is_trial", false)){
                        dur = 30;
                    }
                    else {
                        // Text that is not an integer makes parseInt throw. The catch then falls
                        // back to durations.getInt, and if that fails too, the JSONException
                        // leaves the loop.
                        dur = Integer.parseInt(duration);
                    }
                }
                catch (Exception e)
                {
                    dur = durations.getInt(i);
                }
                // Tracks with a zero or negative duration are left out of both lists, so the lists
                // stay aligned with each other but not with the playlist. For example, durations
                // ["", "60"] keep only the second track, now at index 0.
                if (dur > 0)
                {
                    trackDurations.add(dur);
                    // result unused; the track name is stored as received
                    tracks.getString(i).replace("/", "").replace("\\","").replace(" ", "");
                    trackUrls.add(tracks.getString(i));
                }
            }
            // totalSeconds sums the kept durations, e.g. 60 and 30 give 90.
            for(int j = 0; j < trackDurations.size(); j++){
                totalSeconds += trackDurations.get(j);
            }
            // One player slot per kept track, all starting null.
            trackPlayers = new MediaPlayer[trackUrls.size()];
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    // Helper method for stopping track player & post audio analytics
    public static void stopAndReport()
    {
        int progress = 0;
        for (int j = 0; j < trackIndex; j++)
        {
            progress += trackDurations.get(j);
        }
        // The reported progress is currentPlayer's position in whole seconds, e.g. 95400 ms gives
        // 95. currentPlayer must be non-null here, because it is used before the null check
        // further down.
        progress = currentPlayer.getCurrentPosition() / 1000;


        // Seconds are converted back to milliseconds for formatDurationDot.
        String songProgress = AppUtils.formatDurationDot(TimeUnit.SECONDS.toMillis(progress));

        if (playbackStats != null)
        {
            try
            {
                playbackStats.put("songProgress", songProgress);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Records from earlier stops stay in "play_json" until a post is answered with "200 OK".
        // Each stop therefore sends the whole backlog plus this record.
        String stats = prefs.prefs.getString("play_json", "");
        try
        {
            // The default "" and any other text that is not a JSON array land in the catch, which
            // starts a new array holding only this record.
            JSONArray jsonarray = new JSONArray(stats);
            jsonarray.put(playbackStats);
            prefs.setPlayJson(jsonarray.toString());

            if (jsonarray.length() > 0)
            {
                JSONObject sub = new JSONObject();
                sub.put("stats", jsonarray);
                // The backlog is wrapped as {"stats": [...]}, and postStats sends it as one form
                // field.
                postStats(sub.toString());
            }
            else
            {
                prefs.setPlayJson(jsonarray.toString());
            }
        }
        catch (Exception e)
        {
            JSONArray jsonarray = new JSONArray();
            jsonarray.put(playbackStats);
            prefs.setPlayJson(jsonarray.toString());

            if (jsonarray.length() > 0)
            {
                JSONObject sub = new JSONObject();
                try
                {
                    sub.put("stats", jsonarray);
                    postStats(sub.toString());
                }
                catch (JSONException e1)
                {
                    e1.printStackTrace();
                }
            }
            else
            {
                prefs.setPlayJson(jsonarray.toString());
            }
        }

        // Shows the play icon, then pauses the player, logs "pause" and removes pending progress
        // updates from the handler.
        playIcon.setVisibility(View.VISIBLE);
        stopIcon.setVisibility(View.INVISIBLE);

        if (currentPlayer != null && currentPlayer.isPlaying())
            currentPlayer.pause();

        eventLogger.onMessage("pause");
        progressHandler.removeCallbacks(progressRunnable);
    }


    // Helper method for starting track player & prepare audio analytics
    public static void startPlayback()
    {
        String trackurl = "";
        // Keeps the URL at trackIndex. If trackIndex is past the end, the last URL is used, and
        // with no tracks it stays "".
        for (int j = 0; j <= trackIndex; j++)
        {
            if (trackUrls != null && trackUrls.size() != 0 && j < trackUrls.size())
                trackurl = (String) trackUrls.get(j);

        }

        int trackdur = 0;
        // Same selection as the URL above: the duration at trackIndex, the last one when the index
        // is past the end, or 0 when the list is empty.
        for (int j = 0; j <= trackIndex; j++)
        {
            if (trackDurations != null && trackDurations.size() != 0 && j < trackDurations.size())
                trackdur = trackDurations.get(j);

        }

        int progress = 0;
        for (int j = 0; j <= trackIndex; j++)
        {
            if (trackDurations != null && trackDurations.size() != 0 && j < trackDurations.size())
                progress = progress + trackDurations.get(j);
        }
        progress = currentPlayer.getCurrentPosition() - progress;


        String songProgress = AppUtils.formatDurationDot(TimeUnit.SECONDS.toMillis(progress));
        Calendar c = Calendar.getInstance();
        JSONObject stats = new JSONObject();

        try
        {
            stats.put("genreID", currentStory.slug);
            stats.put("childID", currentStory.summaryText);
            stats.put("userID", prefs.getUserId());
            // The epoch milliseconds are narrowed to int, which keeps only the low 32 bits of the
            // value.
            stats.put("startedTime", (int) c.getTimeInMillis());
            // A day/night setting of "0" reports playlist type 2, and any other value reports 1.
            if (prefs.getDayNight().equalsIgnoreCase("0"))
                stats.put("playlistType", 2);
            else
                stats.put("playlistType", 1);
            stats.put("songFilename", trackurl);
            stats.put("songProgress", songProgress);
            stats.put("songDuration", trackdur);
            // isResume is 1 only when the story's count exceeds 7, e.g. 8 gives 1 and 7 gives 0.
            if (currentStory.count > 7)
                stats.put("isResume", 1);
            else
                stats.put("isResume", 0);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The record is kept for stopAndReport even when currentPlayer is null and playback does
        // not start.
        playbackStats = stats;
        autoStart = false;

        if (currentPlayer != null)
        {
            eventLogger.onMessage("play");
            // Only the value "day" hides the black sheet; every other value, including "0", shows
            // it.
            if (prefs.getDayNight().equalsIgnoreCase("day"))
                blackSheet.setVisibility(View.GONE);
            else
                blackSheet.setVisibility(View.VISIBLE);
            playIcon.setVisibility(View.INVISIBLE);
            stopIcon.setVisibility(View.VISIBLE);
            new PlaybackActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The prepared listener calls prepareCurrentTrack and starts the player
                        // when a prepare completes. The direct calls below try at once, and an
                        // IllegalStateException from them leads to one more prepare-and-start
                        // attempt.
                        currentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                try
                                {
                                    prepareCurrentTrack();
                                }
                                catch (JSONException e)
                                {

                                }
                                currentPlayer.start();
                            }
                        });
                        try
                        {
                            prepareCurrentTrack();
                            currentPlayer.start();
                        }
                        catch(IllegalStateException e)
                        {
                            prepareCurrentTrack();
                            currentPlayer.start();
                            e.printStackTrace();
                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    // Helper method for posting audio analytics
    public static void postStats(final String stats)
    {
        StoryApplication.logDebug("postData response: " + stats);
        // The stats endpoint's cache entry is removed before the request is queued and invalidated
        // again afterwards, so a cached reply is not reused for this POST.
        Cache cache = StoryApplication.getInstance().getRequestQueue().getCache();
        com.welvavia.app.utils.Snippets.invalidateAndGetQueue(cache, "https://dreams.example/wp-json/app/v1/genres/stats", true).getCache()
                .remove("https://dreams.example/wp-json/app/v1/genres/stats");
        String url = "https://dreams.example/wp-json/app/v1/genres/stats".replace(" ", "%20");

        Request statsRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener()
                {
                    @Override
                    public void onResponse(Object response)
                    {

                        String responseString = (String) response;
                        try
                        {

                            JSONObject jsonObject = new JSONObject(responseString);
                            // Only a "200 OK" status clears the stored backlog. Any other status
                            // is logged and the records stay to be sent again on the next stop. A
                            // reply that is not JSON is only printed.
                            if (jsonObject.getString("status").equalsIgnoreCase("200 OK"))
                            {
                                prefs.editor.putString("play_json", "");
                                prefs.editor.commit();
                            }
                            else
                            {
                                VolleyLog.d("", "Error JSON: " + jsonObject);
                            }

                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        VolleyLog.d("", com.welvavia.app.utils.Snippets.appendTo(error, com.welvavia.app.utils.Snippets.newBuilder("Error: ")));
                    }
                })
        {
            @Override
            public Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                // The whole backlog travels as the JSON text of the single form field "stats".
                params.put("stats", stats);
                return params;
            }

        };
        // Each attempt times out after 5 seconds, with Volley's default retry count and backoff
        // multiplier.
        statsRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        StoryApplication.getInstance().addToRequestQueue(statsRequest, "string_req_pos");
        StoryApplication.getInstance().getRequestQueue().getCache()
                .invalidate("https://dreams.example/wp-json/app/v1/genres/stats", true);
    }
}
