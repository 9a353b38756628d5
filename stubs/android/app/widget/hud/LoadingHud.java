package app.widget.hud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for the loading HUD library that the app uses (the library is unknown):
 * a dialog with a spinner and a label. showWithStatus(String) shows it with the label; dismissHud()
 * and dismissHudNow() hide it.
 */
public class LoadingHud extends Dialog {

    public final TextView label;

    public LoadingHud(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(48, 48, 48, 48);
        box.setBackgroundColor(0xCC000000);
        box.addView(new ProgressBar(context));
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        box.addView(label);
        setContentView(box);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
    }

    /** Shows the HUD with the given label. */
    public void showWithStatus(String status) {
        label.setText(status);
        show();
    }

    /** Hides the HUD. */
    public void dismissHud() {
        dismiss();
    }

    /** Hides the HUD at once. */
    public void dismissHudNow() {
        dismiss();
    }
}
