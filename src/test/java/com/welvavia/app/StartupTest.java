package com.welvavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.welvavia.app.ui.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void firstStartShowsSplashThenHome() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welvavia.app");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        ServerRule.waitFor(() -> activity.titleView.getText().length() > 0);
        assertEquals("Capitaine Sardine et la carte perdue", ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
        ServerRule.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("TAG_HOME_FRAGMENT") != null);
        assertNotNull(activity.findViewById(R.id.main_frame));
    }
}
