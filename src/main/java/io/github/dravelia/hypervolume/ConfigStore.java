/*
 * Reads and writes the config and heartbeat values in one SharedPreferences file kept in
 * device-protected storage, and reads a JSON blob from Settings.System. load and save pass through
 * Config's JSON form. save then notifies CONFIG_URI so that observers can query ConfigProvider
 * again.
 */
package io.github.dravelia.hypervolume;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read/write helper for the canonical config SP.
 */
public final class ConfigStore {

    private ConfigStore() { }

    /** SP file in device-protected storage. */
    public static SharedPreferences prefs(Context ctx) {
        // Device-protected storage can be read after boot, before the user first unlocks the
        // device.
        Context storage = ctx.createDeviceProtectedStorageContext();
        return storage.getSharedPreferences(Bridge.PREFS, Context.MODE_PRIVATE);
    }

    public static Config load(Context ctx) {
        String raw = prefs(ctx).getString(Bridge.PREF_CONFIG, null);
        // A missing key gives null, which Config.parse turns into defaults, and corrupt JSON also
        // falls back to defaults, so load never throws JSONException.
        try { return Config.parse(raw); }
        catch (JSONException e) { return Config.defaults(); }
    }

    public static void save(Context ctx, Config cfg) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs(ctx).edit().putString(Bridge.PREF_CONFIG, cfg.toJson()).apply();
        // Notify observers of the config URI.
        try { ctx.getContentResolver().notifyChange(Bridge.CONFIG_URI, null); }
        catch (Throwable ignored) { }
    }

    /**
     * Records the time and note of a hook heartbeat.
     */
    public static void recordHeartbeat(Context ctx, String note) {
        // Both values go through one editor, so they are applied together.
        prefs(ctx).edit()
                .putLong(Bridge.PREF_HEARTBEAT, System.currentTimeMillis())
                .putString(Bridge.PREF_HOOK_NOTE, note == null ? "" : note)
                .apply();
    }

    /**
     * Returns 0 when no heartbeat has ever been recorded.
     */
    public static long lastHeartbeat(Context ctx) {
        return prefs(ctx).getLong(Bridge.PREF_HEARTBEAT, 0L);
    }

    public static String hookNote(Context ctx) {
        return prefs(ctx).getString(Bridge.PREF_HOOK_NOTE, "");
    }

    /** Settings.System key {@code multi_volume_learned_v1} parsed as JSON; empty object if missing or invalid. */
    public static JSONObject learned(Context ctx) {
        try {
            String s = Settings.System.getString(ctx.getContentResolver(), Bridge.SETTINGS_LEARNED);
            if (s == null || s.isEmpty()) return new JSONObject();
            return new JSONObject(s);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }
}
