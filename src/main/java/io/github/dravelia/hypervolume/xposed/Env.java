/*
 * Looks up the current process's system Context by reflection on ActivityThread, and logs a
 * warning and returns null when it cannot be obtained.
 */
package io.github.dravelia.hypervolume.xposed;

import android.content.Context;
import android.util.Log;

/**
 * Process-environment helpers.
 */
final class Env {

    private static final String TAG = "HyperVolume";

    /**
     * Private, so the class only serves its static helper.
     */
    private Env() {
    }

    /**
     * The current process's system Context via {@code ActivityThread.currentActivityThread()}
     * → {@code getSystemContext()}. Returns {@code null} when it cannot be obtained.
     */
    static Context systemContext() {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object thread = at.getMethod("currentActivityThread").invoke(null);
            if (thread == null) return null;
            Object ctx = at.getMethod("getSystemContext").invoke(thread);
            return ctx instanceof Context ? (Context) ctx : null;
        } catch (Throwable t) {
            // Any reflective failure, including a missing class or method, is logged rather than
            // thrown.
            Log.w(TAG, "systemContext() unavailable: " + t);
            return null;
        }
    }
}
