/*
 * Asks the user to confirm deleting a downloaded story and, on confirmation, cleans up its stored
 * download record and its audio files. Confirming counts the story's tracks that have a positive
 * duration. It then drops every saved download with the story's category and deletes one audio
 * file per counted track for the current day or night mode. Finally it hides the row's delete
 * icon. The dialog builder and the collected track names live on the shared SagaAdapter, so each
 * tap overwrites them.
 */
package app.ui.adapter;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.model.Story;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteClickListener implements View.OnClickListener {
    public final SagaAdapter.SagaViewHolder holder;
    public final SagaAdapter adapter;
    public final Story item;

    public DeleteClickListener(SagaAdapter adapter, final Story item, final SagaAdapter.SagaViewHolder holder) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // A fresh builder is made on every tap, so the adapter only ever holds the one for the
        // latest dialog.
        adapter.dialogBuilder = new AlertDialog.Builder(adapter.context);
        adapter.dialogBuilder.setMessage("Souhaitez vous vraiment supprimer cette histoire ?");
        // The dialog can't be dismissed by back or an outside touch, so only Yes or No closes it.
        adapter.dialogBuilder.setCancelable(false);
        DialogInterface.OnClickListener yesBtnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reset on each confirmation so tracks from an earlier deletion are not reused.
                adapter.trackNames = new ArrayList<>();
                // Collect the tracks that have a positive duration
                try {
                    // Expects the story's track JSON (cover) with parallel "tracks" and
                    // "durations" arrays. If parsing fails, trackNames stays empty and no files
                    // are deleted, but the downloaded list is still updated.
                    JSONObject playlist = new JSONObject(item.cover);
                    JSONArray tracks = playlist.getJSONArray("tracks");
                    JSONArray durations = playlist.getJSONArray("durations");
                    int duration;
                    for (int i = 0; i < tracks.length(); i++) {
                        try {
                            // A duration may be a JSON string or number; for example 12.5 gives
                            // "12.5", which parseInt rejects, and the fallback getInt coerces it
                            // to 12.
                            duration = Integer.parseInt(durations.getString(i));
                        }catch (Exception e) {
                            // If getInt also fails, or durations is shorter than tracks, the
                            // JSONException reaches the outer catch and collection stops with the
                            // tracks gathered so far.
                            duration = durations.getInt(i);
                        }
                        if(duration > 0){
                            tracks.getString(i)
                                    .replace("/", "")
                                    .replace("\\", "")
                                    .replace(" ", "");
                            adapter.trackNames.add(tracks.getString(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Gson gson;
                ArrayList<Story> storiesDowloaded;
                Type type;
                gson = new Gson();
                String strDownloaded = adapter.prefs.getDownload();
                type = new TypeToken<List<Story>>() {}.getType();
                // Gson returns null for a missing or empty stored string, which the next check
                // turns into an empty list.
                storiesDowloaded = gson.fromJson(strDownloaded, type);
                if (storiesDowloaded == null)
                    storiesDowloaded = new ArrayList<>();
                // Stepping i back after a removal rechecks the element that shifted into slot i;
                // for example, removing category "a" from [a, a, b] takes two removals at index 0
                // and leaves [b].
                for(int i = 0; i < storiesDowloaded.size(); i++) {
                    if (storiesDowloaded.get(i).category.equalsIgnoreCase(item.category)) {
                        storiesDowloaded.remove(i);
                        i--;
                    }
                }
                Gson gson1 = new Gson();
                String jsonToSave = gson1.toJson(storiesDowloaded);
                adapter.prefs.setDownload(jsonToSave);

                String dayNight = "";
                // Only a stored mode equal to "day", in any case, gives "Day"; every other value,
                // including an empty one, gives "Night".
                if (adapter.prefs.getDayNight().equalsIgnoreCase("day"))
                    dayNight = "Day";
                else
                    dayNight = "Night";
                // Audio files are looked up in the app's internal files directory.
                adapter.filesDir = adapter.context.getFilesDir();
                for (int i = 0; i < adapter.trackNames.size(); i++) {
                    // Names are category, track index and mode. For example, category "abc", index
                    // 2 at night gives "abc2Night.mp3". Only how many tracks were collected matters,
                    // not their values.
                    File audioFile = new File(adapter.filesDir, item.category + i + dayNight + ".mp3");
                    if (audioFile.exists()) {
                        audioFile.delete();
                    }
                }
                // Only the icon is hidden; the adapter isn't notified here.
                holder.deleteIcon.setVisibility(View.GONE);
            }
        };
        adapter.dialogBuilder.setPositiveButton("Yes", yesBtnListener);
        DialogInterface.OnClickListener noButtonListner = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
        adapter.dialogBuilder.setNegativeButton("No", noButtonListner);
        adapter.dialogBuilder.create().show();
    }
}
