/*
 * Example start for the system-server part: plays the Xposed framework's part (under Robolectric,
 * which stands in for the Android runtime) with the AudioService stand-in. It loads the real
 * ModuleEntry, starts "system_server", lets two apps play, drives volume calls through the hooks
 * and hot-reloads the module, printing what the module logged and the volumes that result.
 */
package io.github.dravelia.hypervolume.xposed;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.IPlayer;
import android.media.PlayerBase;
import android.media.VolumeShaperConfiguration;
import android.media.VolumeShaperOperation;
import android.provider.Settings;

import io.github.dravelia.hypervolume.Bridge;
import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class FrameworkExample {
    /** Volume each app player was last set to, by player id. */
    public static final Map<Integer, Float> VOLUMES = new ConcurrentHashMap<>();

    public static void main(String[] args) {
        Result r = new JUnitCore().run(FrameworkExample.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        ModuleEntry module = new ModuleEntry();
        module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam() {
            @Override public String getProcessName() { return "system_server"; }
            @Override public boolean isSystemServer() { return true; }
        });
        ClassLoader system = audioServiceLoader();
        module.onSystemServerStarting(() -> system);

        // system_server builds its AudioService; the hooks see it.
        Class<?> audio = system.loadClass("com.android.server.audio.AudioService");
        Object service = XposedModule.invoke(audio.getConstructor(Context.class), null, app);
        call(service, "systemReady");

        // Two apps play; the video app is in front and holds focus, so the music app is ducked.
        shadowOf(app.getPackageManager()).setPackagesForUid(10001, "com.example.music");
        shadowOf(app.getPackageManager()).setPackagesForUid(10002, "com.example.video");
        List<Object> players = (List<Object>) call(service, "getActivePlaybackConfigurations");
        ((List<Object>) call(service, "getFocusStack")).add(new AudioFocusInfo(null, 10002, "video", "com.example.video", AudioManager.AUDIOFOCUS_GAIN, 0, 0, 34));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.example.video", "Player");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        // The players come last, so the running engine never sees them before focus and front.
        players.add(player(1, 10001, AudioAttributes.USAGE_MEDIA));
        players.add(player(2, 10002, AudioAttributes.USAGE_MEDIA));
        runFor(2500);
        System.out.println("players: " + VOLUMES);
        System.out.println("diag: " + Settings.System.getString(app.getContentResolver(), Bridge.SETTINGS_DIAG));

        int music = AudioManager.STREAM_MUSIC;
        ShadowBinder.setCallingUid(10001);
        call(service, "setStreamVolume", music, 2, 0, "com.example.music");
        System.out.println("untrusted set 2 -> music volume " + call(service, "getStreamVolume", music));
        call(service, "adjustStreamVolume", music, AudioManager.ADJUST_RAISE, 0, "com.example.music");
        System.out.println("untrusted adjust +1 -> music volume " + call(service, "getStreamVolume", music));
        ShadowBinder.setCallingUid(1000);
        call(service, "setStreamVolume", music, 12, 0, "android");
        System.out.println("system set 12 -> music volume " + call(service, "getStreamVolume", music));

        List<XposedInterface.HookHandle> old = module.hookHandles();
        module.onHotReloading(new XposedModuleInterface.HotReloadingParam() { });
        System.out.println("after engine shutdown: players " + VOLUMES);
        module.onHotReloaded(() -> old);
    }

    /** Lets the engine's thread run for the given time of the (simulated) system clock. */
    public static void runFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 40) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(40));
            Thread.sleep(10);
        }
    }

    /**
     * system_server's class loader: it defines the AudioService stand-in itself, as the sandbox
     * would otherwise hand out android-all's real AudioService under the same name.
     */
    public static ClassLoader audioServiceLoader() {
        return new ClassLoader(FrameworkExample.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.android.server.audio.AudioService")) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c != null) return c;
                    try (java.io.InputStream in = getSystemResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] b = in.readAllBytes();
                        return defineClass(name, b, 0, b.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
    }

    /** Calls a method of system_server's object by name, as the runtime would: through the hooks. */
    public static Object call(Object target, String name, Object... args) throws Throwable {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return XposedModule.invoke(m, target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A started app player with the given id, uid and usage whose volume lands in VOLUMES. */
    public static AudioPlaybackConfiguration player(int piid, int uid, int usage) throws Exception {
        IPlayer ip = new IPlayer.Stub() {
            @Override public void start() { }
            @Override public void pause() { }
            @Override public void stop() { }
            @Override public void setVolume(float v) { VOLUMES.put(piid, v); }
            @Override public void setPan(float pan) { }
            @Override public void setStartDelayMs(int ms) { }
            @Override public void applyVolumeShaper(VolumeShaperConfiguration c, VolumeShaperOperation o) { }
        };
        Constructor<PlayerBase.PlayerIdCard> card = PlayerBase.PlayerIdCard.class.getDeclaredConstructor(
                int.class, AudioAttributes.class, IPlayer.class, int.class);
        card.setAccessible(true);
        AudioAttributes attrs = new AudioAttributes.Builder().setUsage(usage).build();
        AudioPlaybackConfiguration p = new AudioPlaybackConfiguration(card.newInstance(
                AudioPlaybackConfiguration.PLAYER_TYPE_JAM_AUDIOTRACK, attrs, ip, 0), piid, uid, uid);
        p.handleStateEvent(AudioPlaybackConfiguration.PLAYER_STATE_STARTED, 0);
        return p;
    }
}
