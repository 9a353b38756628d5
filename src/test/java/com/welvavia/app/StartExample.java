/*
 * Renders the home screen, as it looks after a normal start, to a PNG and prints its visible texts
 * so the start can be checked by eye. The rule supplies a fresh server. launchHome returns once
 * the home fragment has a view. The decor view is then drawn into a bitmap of its own size, and
 * printTexts walks the same view tree.
 */
package com.welvavia.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvavia.app.ui.activities.MainActivity;

import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (not a test): starts the stand-in server, launches the app as its launcher does,
 * waits for the home screen, saves target/start.png and prints the texts on screen.
 * Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    /**
     * The rule's server runs for the whole test, so every request the start makes gets an answer.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void start() throws Exception {
        MainActivity activity = ServerRule.launchHome();

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode lets draw() paint
        // real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, as it does after a Maven build, or the stream
        // cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png. Texts on screen:");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so nothing below it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
