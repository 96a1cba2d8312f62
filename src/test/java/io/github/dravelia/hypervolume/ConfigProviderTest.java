package io.github.dravelia.hypervolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class ConfigProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void queryReturnsSavedConfig() throws Exception {
        Config cfg = Config.defaults();
        cfg.duck.factor = 45;
        cfg.onlyApps.add("com.example.music");
        ConfigStore.save(app, cfg);
        ShadowBinder.setCallingUid(1000);
        try (Cursor c = app.getContentResolver().query(Bridge.CONFIG_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            JSONObject json = new JSONObject(c.getString(c.getColumnIndexOrThrow(Bridge.KEY_JSON)));
            assertEquals(45, json.getJSONObject("duck").getInt("factor"));
            assertEquals("com.example.music", json.getJSONArray("apps").getString(0));
        }
    }

    @Test
    public void heartbeatIsRecorded() {
        Bundle extras = new Bundle();
        extras.putString("note", "hooks=6");
        Bundle ack = app.getContentResolver().call(Bridge.CONFIG_URI, Bridge.METHOD_HEARTBEAT, "arg", extras);
        assertTrue(ack.getBoolean("ok"));
        assertTrue(ConfigStore.lastHeartbeat(app) > 0);
        assertEquals("hooks=6", ConfigStore.hookNote(app));
        assertNull(app.getContentResolver().call(Bridge.CONFIG_URI, "other", null, null));
    }

    @Test
    public void untrustedCallersAreRefused() {
        ShadowBinder.setCallingUid(10001);
        assertNull(app.getContentResolver().query(Bridge.CONFIG_URI, null, null, null, null));
        assertNull(app.getContentResolver().call(Bridge.CONFIG_URI, Bridge.METHOD_HEARTBEAT, "x", null));
        assertEquals(0, ConfigStore.lastHeartbeat(app));
    }
}
