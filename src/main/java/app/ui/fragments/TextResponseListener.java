package app.ui.fragments;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.AppUtils;

/**
 * Handles the story text response. The body must be a JSON object with a "text" field, which is
 * shown in the fragment and kept as its story text.
 */
public class TextResponseListener implements Response.Listener<String> {
    public final StoryTextFragment fragment;

    public TextResponseListener(StoryTextFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(String response) {
        // Dismiss Progress Dialog
        AppUtils.dismissProgressDialog();
        // A malformed body or a missing "text" key only dismisses the loading controller.
        try {
            JSONObject jObj = new JSONObject(response);
            String text = jObj.getString("text");
            // An empty "text" counts as a failure and shows an error dialog; the view keeps its
            // old text.
            if (!text.isEmpty()) {
                fragment.storyText = jObj.getString("text");
                fragment.storyTextView.setText(fragment.storyText);
                AppUtils.loadingController.dismiss();
            } else {
                AppUtils.loadingController.dismiss();
                AppUtils.showPrettyDialog(fragment.requireActivity(), "Quelque chose a mal tourné\n.", "Oops!");
            }
        } catch (JSONException e) {
            AppUtils.loadingController.dismiss();
            e.printStackTrace();
        }
    }
}
