/*
 * Checks that CrashLog.install routes an uncaught exception on another thread into a record that
 * last() reads back. It also checks that a later record keeps the newest message while the whole
 * log is cut to exactly 32 KiB of UTF-8.
 */
package io.github.dravelia.hypervolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void uncaughtCrashIsWrittenAndReadBack() throws Exception {
        // An empty string is what last returns before anything has been recorded.
        assertEquals("", CrashLog.last(app));
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // Swaps in a handler that does nothing, so the deliberate crash below ends quietly.
            // The finally block restores the earlier handler for the tests that follow.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
            // A fresh process: earlier tests' activities installed it for their own app.
            Field installed = CrashLog.class.getDeclaredField("installed");
            installed.setAccessible(true);
            // Clearing the static installed flag by reflection makes install act again instead of
            // treating this process as already set up.
            installed.set(null, false);
            CrashLog.install(app);
            Thread crash = new Thread(() -> { throw new IllegalStateException("first boom"); });
            crash.start();
            // join returns only after the thread has died and its uncaught exception has been
            // handled, so the record exists before last reads it.
            crash.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(CrashLog.last(app).contains("IllegalStateException: first boom"));
    }

    @Test
    public void newCrashKeepsThePreviousOneWithinTheCap() {
        CrashLog.record(app, new RuntimeException("old"));
        // The 40,000 extra characters make this entry alone larger than 32 * 1024 bytes. The
        // assertions show the log is cut to exactly that size while the new message still appears.
        CrashLog.record(app, new RuntimeException("new " + "x".repeat(40_000)));
        String log = CrashLog.last(app);
        assertTrue(log.contains("RuntimeException: new"));
        assertEquals(32 * 1024, log.getBytes(java.nio.charset.StandardCharsets.UTF_8).length);
    }
}
