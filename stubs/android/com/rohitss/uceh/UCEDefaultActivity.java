/*
 * Shows only a title and the stack trace, without the UCE-Handler screen's buttons for closing the
 * app or copying and sharing the error log.
 */
package com.rohitss.uceh;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Stand-in for UCE-Handler's crash screen (the library is not served here): a small activity,
 * built in code, that shows the stack trace passed in the EXTRA_STACK_TRACE extra in a
 * scrollable text view.
 */
public class UCEDefaultActivity extends Activity {

    public static final String EXTRA_STACK_TRACE = "EXTRA_STACK_TRACE";

    public TextView stackTraceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText("L'application a rencontré une erreur.");
        title.setTextColor(Color.BLACK);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, 0, 0, padding);
        box.addView(title);

        stackTraceView = new TextView(this);
        stackTraceView.setText(getIntent().getStringExtra(EXTRA_STACK_TRACE));
        stackTraceView.setTextColor(Color.DKGRAY);
        stackTraceView.setTextSize(12);
        stackTraceView.setTypeface(Typeface.MONOSPACE);
        stackTraceView.setTextIsSelectable(true);
        box.addView(stackTraceView);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.addView(box);
        setContentView(scrollView);
    }
}
