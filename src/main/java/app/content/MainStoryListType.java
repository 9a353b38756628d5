/*
 * Gson type token for List<Story>. The MainActivity argument is ignored, so every instance
 * captures the same type.
 */
package app.content;

import com.google.gson.reflect.TypeToken;
import com.welvavia.app.ui.activities.MainActivity;

import java.util.List;

import app.model.Story;

/**
 * Subclassing TypeToken keeps the List<Story> element type available to Gson at runtime.
 */
public class MainStoryListType extends TypeToken<List<Story>> {
    public MainStoryListType(MainActivity activity) {
    }
}
