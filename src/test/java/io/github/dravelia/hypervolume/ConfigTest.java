/*
 * Checks that Config.parse fills absent keys and pulls out-of-range numbers into range. It also
 * checks that ConfigStore.save followed by load gives back the same values, and that unparsable
 * stored text falls back to defaults. Robolectric supplies the Application whose preferences
 * ConfigStore reads and writes.
 */
package io.github.dravelia.hypervolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    @Test
    public void missingValuesTakeDefaultsAndRangesAreClamped() throws Exception {
        // A poll of 50 comes back as 400, a factor of 100 as 80 and a ramp of -5 as 0. The enabled
        // flags are absent here and read as true.
        Config c = Config.parse("{\"poll\":50,\"apps\":[\"a\",\"\",\"a\",\"b\"],"
                + "\"duck\":{\"factor\":100,\"ramp\":-5,\"zeroVoice\":true}}");
        assertTrue(c.enabled);
        assertTrue(c.duck.enabled);
        assertEquals(400, c.pollMs);
        assertEquals(80, c.duck.factor);
        assertEquals(0, c.duck.rampMs);
        assertTrue(c.duck.zeroVoice);
        // The empty entry and the second "a" are dropped, and first-seen order is kept.
        assertEquals(List.of("a", "b"), c.onlyApps);
        assertEquals(5, Config.parse("{\"duck\":{\"factor\":1}}").duck.factor);
        // Blank text still parses to a config, here with the factor at 30.
        assertEquals(30, Config.parse(" ").duck.factor);
    }

    @Test
    public void savedConfigReadsBackAndBrokenTextGivesDefaults() {
        Application app = RuntimeEnvironment.getApplication();
        Config c = Config.defaults();
        c.enabled = false;
        c.duck.factor = 45;
        c.onlyApps.add("com.example.music");
        ConfigStore.save(app, c);
        Config back = ConfigStore.load(app);
        assertFalse(back.enabled);
        assertEquals(45, back.duck.factor);
        assertEquals(List.of("com.example.music"), back.onlyApps);

        // Writes unparsable text straight under the config key, bypassing save. commit makes the
        // write land before load reads it.
        ConfigStore.prefs(app).edit().putString(Bridge.PREF_CONFIG, "{broken").commit();
        assertEquals(30, ConfigStore.load(app).duck.factor);
    }
}
