package io.github.dravelia.hypervolume.xposed;

import static io.github.dravelia.hypervolume.xposed.FrameworkExample.VOLUMES;
import static io.github.dravelia.hypervolume.xposed.FrameworkExample.call;
import static io.github.dravelia.hypervolume.xposed.FrameworkExample.player;
import static io.github.dravelia.hypervolume.xposed.FrameworkExample.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.provider.Settings;

import io.github.dravelia.hypervolume.Bridge;
import io.github.dravelia.hypervolume.Config;
import io.github.dravelia.hypervolume.ConfigStore;
import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.List;

/** ModuleEntry, HookInstaller's volume guard and Engine with DuckController, as system_server runs them. */
@RunWith(RobolectricTestRunner.class)
public class SystemServerTest {
    private static final int MUSIC = AudioManager.STREAM_MUSIC;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ModuleEntry module = new ModuleEntry();
    private Object service;
    private List<Object> players;

    @SuppressWarnings("unchecked")
    private void start() throws Throwable {
        // VOLUMES is static and outlives each test, so values left by earlier runs are cleared
        // first.
        VOLUMES.clear();
        module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam() {
            @Override public String getProcessName() { return "system_server"; }
            @Override public boolean isSystemServer() { return true; }
        });
        ClassLoader system = FrameworkExample.audioServiceLoader();
        module.onSystemServerStarting(() -> system);
        Class<?> audio = system.loadClass("com.android.server.audio.AudioService");
        // Passing a Constructor with a null receiver makes invoke allocate the object, run the
        // constructor through the hooks and return the new service.
        service = XposedModule.invoke(audio.getConstructor(Context.class), null, app);
        // This is the service's live list, so players added later appear to the already running
        // engine.
        players = (List<Object>) call(service, "getActivePlaybackConfigurations");
        // Maps uids to packages so callers and players can be named. 10003 is the system UI, whose
        // volume sets the guard lets through below.
        shadowOf(app.getPackageManager()).setPackagesForUid(10001, "com.example.music");
        shadowOf(app.getPackageManager()).setPackagesForUid(10002, "com.example.video");
        shadowOf(app.getPackageManager()).setPackagesForUid(10003, "com.android.systemui");
    }

    /** The music app plays on while the video app, in front and holding focus, starts. */
    @SuppressWarnings("unchecked")
    private void twoApps(int musicUsage) throws Throwable {
        ((List<Object>) call(service, "getFocusStack")).add(new AudioFocusInfo(null, 10002, "video",
                "com.example.video", AudioManager.AUDIOFOCUS_GAIN, 0, 0, 34));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.example.video", "Player");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        // The players come last, so the running engine never sees them before focus and front.
        players.add(player(1, 10001, musicUsage));
        players.add(player(2, 10002, AudioAttributes.USAGE_MEDIA));
    }

    private String diag() {
        return Settings.System.getString(app.getContentResolver(), Bridge.SETTINGS_DIAG);
    }

    @After
    public void stop() {
        // Stops the engine started in start() so its work does not carry into the next test.
        Engine.shutdown();
        module.hookHandles().forEach(XposedInterface.HookHandle::unhook);
    }

    @Test
    public void systemServerStartHooksAudioServiceAndBootsEngine() throws Throwable {
        start();
        assertEquals(6, module.hookHandles().size());
        runFor(3000);
        // With no players after 3000 ms, the diagnostics report this package, enabled and idle.
        assertTrue(diag(), diag().contains("pkg=" + Bridge.PKG + ";enabled=true;state=IDLE"));
    }

    @Test
    public void hotReloadStopsEngineUnhooksAndReinstalls() throws Throwable {
        start();
        List<XposedInterface.HookHandle> old = module.hookHandles();
        assertTrue(module.onHotReloading(new XposedModuleInterface.HotReloadingParam() { }));
        module.onHotReloaded(() -> old);
        assertEquals(12, module.hookHandles().size());
        // The Binder calling uid is what the volume guard checks; 10001 is the music app.
        ShadowBinder.setCallingUid(10001);
        call(service, "setStreamVolume", MUSIC, 2, 0, "com.example.music");
        assertEquals(2, call(service, "getStreamVolume", MUSIC));
    }

    @Test
    public void volumeGuardBlocksOnlyUntrustedMediaSets() throws Throwable {
        start();
        ShadowBinder.setCallingUid(10001);
        call(service, "setStreamVolume", MUSIC, 2, 0, "com.example.music");
        assertEquals(7, call(service, "getStreamVolume", MUSIC));
        call(service, "setStreamVolume", AudioManager.STREAM_RING, 2, 0, "com.example.music");
        assertEquals(2, call(service, "getStreamVolume", AudioManager.STREAM_RING));
        call(service, "adjustStreamVolume", MUSIC, AudioManager.ADJUST_RAISE, 0, "com.example.music");
        assertEquals(8, call(service, "getStreamVolume", MUSIC));
        ShadowBinder.setCallingUid(10003);
        // The system UI uid and system uid 1000 may set the music stream.
        call(service, "setStreamVolume", MUSIC, 3, 0, "com.android.systemui");
        assertEquals(3, call(service, "getStreamVolume", MUSIC));
        ShadowBinder.setCallingUid(1000);
        call(service, "setStreamVolume", MUSIC, 12, 0, "android");
        assertEquals(12, call(service, "getStreamVolume", MUSIC));
    }

    @Test
    public void engineDucksOthersMutesInCallAndRestores() throws Throwable {
        start();
        twoApps(AudioAttributes.USAGE_MEDIA);
        // After 2500 ms the music player (id 1) is at 0.3, matching the default factor of 30. The
        // video player is primary and never had its volume set.
        runFor(2500);
        assertEquals(0.3f, VOLUMES.get(1), 0f);
        assertNull(VOLUMES.get(2));
        assertTrue(diag(), diag().contains("state=DUCKED") && diag().contains("tgt=com.example.music;"));

        AudioManager am = Env.systemContext().getSystemService(AudioManager.class);
        // During a call both players are set to 0.
        am.setMode(AudioManager.MODE_IN_CALL);
        runFor(1500);
        assertEquals(0f, VOLUMES.get(1), 0f);
        assertEquals(0f, VOLUMES.get(2), 0f);

        am.setMode(AudioManager.MODE_NORMAL);
        runFor(3000);
        assertEquals(0.3f, VOLUMES.get(1), 0f);
        // Back in normal mode, music is ducked to 0.3 again and video is set back to 1.
        assertEquals(1f, VOLUMES.get(2), 0f);

        module.onHotReloading(new XposedModuleInterface.HotReloadingParam() { });
        // onHotReloading alone returns the ducked music player to 1, so shutting the engine undoes
        // its duck.
        assertEquals(1f, VOLUMES.get(1), 0f);
    }

    @Test
    public void onlyAppsLimitsWhoIsDucked() throws Throwable {
        Config cfg = Config.defaults();
        cfg.onlyApps.add("com.example.other");
        // Saved before start so the engine boots with it. Because only an unrelated app is listed,
        // nothing is ducked and the duck part of the diagnostics reads idle.
        ConfigStore.save(app, cfg);
        start();
        twoApps(AudioAttributes.USAGE_MEDIA);
        runFor(2500);
        assertTrue(VOLUMES.isEmpty());
        assertTrue(diag(), diag().contains("duck=idle"));
    }

    @Test
    public void onlyPlayingMediaCounts() throws Throwable {
        start();
        // The music app's player here has notification usage, so it does not count as media
        // playback.
        twoApps(AudioAttributes.USAGE_NOTIFICATION);
        AudioPlaybackConfiguration paused = player(3, 10001, AudioAttributes.USAGE_MEDIA);
        // This player also belongs to the music app but is paused before it joins the list, so it
        // does not count either. Nothing gets ducked.
        paused.handleStateEvent(AudioPlaybackConfiguration.PLAYER_STATE_PAUSED, 0);
        players.add(paused);
        runFor(2500);
        assertTrue(VOLUMES.isEmpty());
        assertTrue(diag(), diag().contains("state=MUSIC_ONLY"));
    }
}
