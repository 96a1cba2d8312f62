/*
 * Holds the module's settings as plain fields and converts them to and from JSON. parse fills
 * defaults for missing keys and clamps the numeric ranges, while toJson writes every field back
 * under the same keys. ConfigStore keeps the string form and ConfigProvider serves it to other
 * processes, so both ends depend on these key names.
 */
package io.github.dravelia.hypervolume;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed view of one config payload. v8 layout:
 *
 * <pre>
 *   {
 *     "v": 8,
 *     "enabled": bool,
 *     "nonce": int,
 *     "duck": { "on": bool, "factor": int, "ramp": int, "zeroVoice": bool },
 *     "apps": [ package-id, ... ],      // active whitelist subset
 *     "poll": int (ms),                 // clamped to 400..3000
 *   }
 * </pre>
 */
public final class Config {

    public static final int VERSION = 8;

    /**
     * This is set from the parsed "v" key, but toJson always writes VERSION instead of this field.
     */
    public int version = VERSION;
    public boolean enabled = true;
    public int nonce = 0;
    public Duck duck = new Duck();
    public final List<String> onlyApps = new ArrayList<>();
    public int pollMs = 800;

    public static final class Duck {
        public boolean enabled = true;
        public int factor = 30;      // clamped to 5..80
        public int rampMs = 1000;    // clamped to 0..1600
        public boolean zeroVoice = false;
    }

    public static Config defaults() { return new Config(); }

    /**
     * Null, empty or whitespace-only text gives defaults without throwing. Malformed JSON throws
     * JSONException, which the caller must handle.
     */
    public static Config parse(String json) throws JSONException {
        if (json == null || json.trim().isEmpty()) return defaults();
        return parse(new JSONObject(json));
    }

    public static Config parse(JSONObject root) {
        Config c = new Config();
        c.version = root.optInt("v", VERSION);
        c.enabled = root.optBoolean("enabled", true);
        c.nonce = root.optInt("nonce", 0);
        // Out-of-range values are pulled to the nearest bound: for example, 100 becomes 400 and
        // 5000 becomes 3000.
        c.pollMs = clamp(root.optInt("poll", 800), 400, 3000);

        JSONArray apps = root.optJSONArray("apps");
        if (apps != null) {
            for (int i = 0; i < apps.length(); i++) {
                String id = apps.optString(i, "");
                // Empty entries and repeats are skipped while first-seen order is kept, so
                // ["a","","a","b"] yields [a, b].
                if (!id.isEmpty() && !c.onlyApps.contains(id)) c.onlyApps.add(id);
            }
        }

        JSONObject d = root.optJSONObject("duck");
        // Without a duck object, every Duck field keeps its initializer value.
        if (d != null) {
            c.duck.enabled = d.optBoolean("on", true);
            c.duck.factor = clamp(d.optInt("factor", 30), 5, 80);
            c.duck.rampMs = clamp(d.optInt("ramp", 1000), 0, 1600);
            c.duck.zeroVoice = d.optBoolean("zeroVoice", false);
        }
        return c;
    }

    /**
     * Writes the keys that parse reads, in the same shape, so parsing the output gives back equal
     * field values as long as they are within the clamp ranges. The apps order is kept.
     */
    public String toJson() {
        try {
            JSONObject r = new JSONObject();
            r.put("v", VERSION);
            r.put("enabled", enabled);
            r.put("nonce", nonce);
            r.put("poll", pollMs);
            JSONObject dk = new JSONObject();
            dk.put("on", duck.enabled);
            dk.put("factor", duck.factor);
            dk.put("ramp", duck.rampMs);
            dk.put("zeroVoice", duck.zeroVoice);
            r.put("duck", dk);
            JSONArray ar = new JSONArray();
            for (String s : onlyApps) ar.put(s);
            r.put("apps", ar);
            return r.toString();
        } catch (JSONException e) {
            // Fall back to a minimal valid payload.
            return "{}";
        }
    }

    /**
     * Returns lo when v is below lo and hi when v is above hi. It assumes lo <= hi.
     */
    static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
