package com.welvavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvavia.stubserver.StoryServer;
import com.welvavia.app.utils.StoryApplication;

import java.util.function.BooleanSupplier;
import java.time.Duration;

import org.junit.rules.ExternalResource;

/** Starts the stand-in server for a test and points the app at it with the "stories.server" setting. */
public class ServerRule extends ExternalResource {

    public StoryServer server;

    @Override
    protected void before() throws Throwable {
        server = StoryServer.start();
        System.setProperty("stories.server", server.url());
    }

    @Override
    protected void after() {
        StoryApplication.getInstance().getRequestQueue().stop();
        System.clearProperty("stories.server");
        server.stop();
    }

    /**
     * Runs the main looper, 100 ms of its clock at a time, until the condition holds (Volley answers on
     * its own threads).
     */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
