/*
 * Collects the names shared by the app, its content provider and the hook processes: the
 * preference file and keys, the provider authority and change URI, the cursor column, the call
 * method name and the Settings.System keys. It also holds the calling-uid check that
 * ConfigProvider applies to every request. Both sides of the process boundary read these strings
 * from this one class, so they stay in agreement.
 */
package io.github.dravelia.hypervolume;

import android.net.Uri;
import android.os.Process;

/**
 * Shared constants for the UI app, its {@link ConfigProvider} and the hook processes.
 */
public final class Bridge {
    /**
     * A holder of constants and one static check; it is never instantiated.
     */
    private Bridge() { }

    /** This module's package name. */
    public static final String PKG = "io.github.dravelia.hypervolume";

    public static final int VERSION_CODE = 77;
    public static final String VERSION_NAME = "3.3.0";

    /** The canonical SP file. */
    public static final String PREFS = "multi_volume_cfg";
    public static final String PREF_CONFIG = "config_json";
    /** Last time a hook process reported it was alive (written via ContentProvider.call). */
    public static final String PREF_HEARTBEAT = "hook_heartbeat_ms";
    /** Free-form note sent along with the hook heartbeat. */
    public static final String PREF_HOOK_NOTE = "hook_note";
    public static final String PREF_LAST_APPLIED = "last_applied";

    /** ContentProvider authority. */
    public static final String AUTHORITY = PKG + ".config";

    /** URI notified whenever the config is saved. */
    public static final Uri CONFIG_URI = Uri.parse("content://" + AUTHORITY + "/config");

    /** Cursor column carrying the JSON-serialized {@link Config}. */
    public static final String KEY_JSON = "json";
    /** Method name accepted by ConfigProvider.call() for hook heartbeat. */
    public static final String METHOD_HEARTBEAT = "heartbeat";

    /** Settings.System keys. */
    public static final String SETTINGS_LEARNED = "multi_volume_learned_v1"; // JSON blob
    public static final String SETTINGS_DIAG = "multi_volume_diag_v1";
    public static final String SETTINGS_LOG = "multi_volume_log_v1";

    /**
     * Accepts the system uid (1000), root (0), shell (2000) and this app's own uid.
     */
    public static boolean isTrustedCaller(int uid) {
        return uid == ANDROID_UID
                || uid == ROOT_UID
                || uid == SHELL_UID
                || uid == Process.myUid();
    }

    private static final int ANDROID_UID = 1000;
    private static final int ROOT_UID = 0;
    private static final int SHELL_UID = 2000;
}
