/*
 * Checks that a crash on the main thread goes through the app's uncaught-exception handler to the
 * crash screen, and that every main source file has a compiled class. Each test starts the app
 * through ServerRule, throws on the main looper, and reads the crash screen's intent from the
 * Robolectric application shadow. crash() keeps the JVM alive across the handler's System.exit by
 * installing ExitTrap around the looper run. The exit status is returned instead of ending the
 * test run.
 */
package com.welvavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.rohitss.uceh.UCEDefaultActivity;
import com.welvavia.app.ui.activities.MainActivity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    /**
     * The rule supplies the app start (ServerRule.launch) used by launch() below, and a new
     * instance is created for each test.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void mainThreadCrashOpensCrashScreenOnce() {
        MainActivity activity = launch();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // The handler is expected to exit with status 10; a result of -1 would mean it returned
        // without exiting.
        assertEquals(10, crash("panne de test"));
        Intent intent = app.getNextStartedActivity();
        assertEquals(UCEDefaultActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Within the guard time: no second crash screen (the previous handler, or the end of the process).
        crash("seconde panne");
        assertNull(app.getNextStartedActivity());

        // The crash screen is built from the very intent the handler started, so its stack-trace
        // view shows what the handler passed on.
        UCEDefaultActivity screen = Robolectric.buildActivity(UCEDefaultActivity.class, intent).setup().get();
        String trace = screen.stackTraceView.getText().toString();
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: panne de test"));
        // The trace must still name this test class, which shows the frames of the posted Runnable
        // were kept.
        assertTrue(trace, trace.contains("at com.welvavia.app.CrashTest"));
    }

    @Test
    public void hugeTraceIsCutAndLaterStoredCrashTimeIsNotRecent() {
        launch();
        // A crash time stored one minute in the future still lets the crash screen open. commit()
        // writes synchronously, so the value is in place before crash() runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("uceh_preferences", Context.MODE_PRIVATE).edit()
                .putLong("last_crash_timestamp", System.currentTimeMillis() + 60_000).commit();

        // 20,000 copies of the ten-digit block give a 200,000-character message, far longer than
        // the 131071 characters the trace is cut to.
        assertEquals(10, crash(String.join("", Collections.nCopies(20_000, "0123456789"))));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String trace = intent.getStringExtra("EXTRA_STACK_TRACE");
        assertEquals(131071, trace.length());
        // The cut falls inside the repeated digits, and the too-large marker is appended after the
        // kept text.
        assertTrue(trace.endsWith("4567890123 [stack trace too large]"));
    }

    @Test
    public void everySourceFileIsBuilt() throws IOException {
        Path sources = Paths.get("src/main/java");
        try (Stream<Path> files = Files.walk(sources)) {
            // Each .java path relative to src/main/java has its trailing "java" turned into
            // "class" and is looked up under target/classes. Nested directories keep their package
            // layout.
            List<String> missing = files.map(f -> sources.relativize(f).toString())
                    .filter(f -> f.endsWith(".java"))
                    .filter(f -> !Files.exists(Paths.get("target/classes", f.replaceAll("java$", "class"))))
                    .collect(Collectors.toList());
            // Comparing the list's text with "[]" makes a failure print the names of the unbuilt
            // files.
            assertEquals("[]", missing.toString());
        }
    }

    private static MainActivity launch() {
        MainActivity activity = ServerRule.launch();
        // Drains every activity started during launch, so the next getNextStartedActivity() call
        // sees only what a crash starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return activity;
    }

    /**
     * Posts a Runnable that throws to the main looper and hands the exception on as the device's Looper does:
     * to the main thread's uncaught-exception handler. Returns the status System.exit was called with (the
     * JVM is kept alive), or -1.
     */
    private static int crash(String message) {
        // Posting is needed because the exception must surface from the looper run below, as it
        // would on a device.
        new Handler(Looper.getMainLooper()).post(() -> {
            throw new IllegalStateException(message);
        });
        Thread main = Looper.getMainLooper().getThread();
        ExitTrap trap = new ExitTrap();
        // Installed only after posting, and removed in finally, so no other code runs under the
        // trap.
        System.setSecurityManager(trap);
        try {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (IllegalStateException e) {
                // The handler is expected to call System.exit, which ExitTrap turns into Exit.
                // That exception leaves this catch block and is caught by the outer try.
                main.getUncaughtExceptionHandler().uncaughtException(main, e);
                return -1;
            }
            // Reached only when idling ran the Runnable without the exception escaping.
            throw new AssertionError("no crash");
        } catch (ExitTrap.Exit exit) {
            return exit.status;
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** Turns System.exit into an exception; allows everything else. */
    private static final class ExitTrap extends SecurityManager {

        /**
         * Extends SecurityException so it can leave checkExit, which only declares that unchecked
         * exception type.
         */
        static final class Exit extends SecurityException {
            final int status;

            Exit(int status) {
                this.status = status;
            }
        }

        @Override
        public void checkExit(int status) {
            // Aborts the exit instead of allowing it, and carries the status back to crash().
            throw new Exit(status);
        }

        /**
         * Both checkPermission overloads do nothing, so every other permission check passes while
         * the trap is installed.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }
    }
}
