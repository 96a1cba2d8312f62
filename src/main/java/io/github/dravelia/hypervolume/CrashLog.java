/*
 * Installs a process-wide default uncaught-exception handler. It writes a timestamped stack trace
 * to crash.log in the app's files directory, then passes the exception on to the handler that was
 * there before. Each new entry goes in front of the old file contents, and the whole file is cut
 * to MAX_BYTES, so the oldest text falls off the end. last reads the file back and returns an
 * empty string on any failure.
 */
package io.github.dravelia.hypervolume;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Process-local crash trap. Writes the unhandled stack trace to the app's
 * private internal storage (FilesDir) before passing it on to the previous handler.
 */
public final class CrashLog {
    private static final String FILE = "crash.log";
    private static final String TAG = "HyperVolume";
    private static final int MAX_BYTES = 32 * 1024;

    private static volatile boolean installed = false;

    private CrashLog() { }

    /**
     * The installed flag and synchronized make repeated calls, such as one from every activity's
     * onCreate, wrap the handler only once, so the wrapper never chains to itself.
     */
    public static synchronized void install(Context ctx) {
        if (installed) return;
        installed = true;
        // The handler holds the application context, so it does not keep the calling activity
        // alive.
        final Context appCtx = ctx.getApplicationContext();
        final Thread.UncaughtExceptionHandler prior = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            record(appCtx, e);
            // Forwarding to the earlier handler keeps the normal crash handling after the log is
            // written.
            if (prior != null) prior.uncaughtException(t, e);
        });
    }

    /**
     * Any failure while formatting or writing is logged and swallowed, so record never throws back
     * into the crash handler.
     */
    public static void record(Context ctx, Throwable t) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            pw.println(fmt.format(new Date()));
            t.printStackTrace(pw);
            pw.println();
            pw.flush();
            File out = new File(ctx.getFilesDir(), FILE);
            // Keep the previous log after the new one, capped at MAX_BYTES.
            String prior = last(ctx);
            String combined = sw.toString();
            if (prior != null && !prior.isEmpty()) combined += "\n--- previous ---\n" + prior;
            byte[] bytes = combined.getBytes("UTF-8");
            // Keeps only the first MAX_BYTES bytes, with the newest entry first. For example, a
            // 40960-byte combined text is cut to 32768 bytes, which drops the tail of the older
            // entries.
            if (bytes.length > MAX_BYTES) {
                byte[] truncated = new byte[MAX_BYTES];
                System.arraycopy(bytes, 0, truncated, 0, MAX_BYTES);
                bytes = truncated;
            }
            // The false flag overwrites the file instead of appending, because the old contents
            // are already included in bytes.
            try (FileOutputStream fos = new FileOutputStream(out, false)) {
                fos.write(bytes);
            }
        } catch (Throwable e) {
            Log.e(TAG, "cannot persist crash log", e);
        }
    }

    public static String last(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), FILE);
            if (!f.exists() || f.length() == 0) return "";
            // Reads at most MAX_BYTES, matching the cap used when writing.
            byte[] buf = new byte[(int) Math.min(f.length(), MAX_BYTES)];
            try (FileInputStream fis = new FileInputStream(f)) {
                int n = fis.read(buf);
                if (n <= 0) return "";
                return new String(buf, 0, n, "UTF-8");
            }
        } catch (Throwable ignored) {
            return "";
        }
    }
}
