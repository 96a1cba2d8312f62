/*
 * Installs hooks into AudioService that capture its instance and Context for Engine and gate
 * direct media-volume changes by caller. install boots Engine first, then hooks the constructors,
 * systemReady and getStreamVolume, so Engine.provideAudioService receives the live service from
 * whichever of them runs first. The adjust guard and the volume guard share the per-thread
 * VOLUME_ADJUST_DEPTH counter. The adjust hooks raise it around the real call, so a
 * setStreamVolume reached from inside an adjust passes even when its binder caller would otherwise
 * be refused. Each hook failure is logged, and the remaining hooks still install.
 */
package io.github.dravelia.hypervolume.xposed;

import android.content.Context;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Process;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

final class HookInstaller {
    private static final String TAG = "HyperVolume";
    /**
     * Per-thread count of adjust calls in progress. withInitial makes it start at 0 on every
     * thread, so a set call made outside any adjust sees 0 and is checked.
     */
    private static final ThreadLocal<Integer> VOLUME_ADJUST_DEPTH = ThreadLocal.withInitial(() -> 0);

    private HookInstaller() {
    }

    static void install(XposedModule module, ClassLoader classLoader) {
        Engine.boot(module);
        installAudioServiceContextHook(module, classLoader);
    }

    /**
     * Hooks every declared setStreamVolume overload with at least three parameters and reads the
     * first argument as the stream type. Ids get a running suffix, such as
     * audio-service-set-volume-0 and then -1, so overloads don't collide. count advances even when
     * hooking throws, so a failed overload leaves a gap in the numbering.
     */
    private static void installVolumeGuard(XposedModule module, Class<?> service, String prefix) {
        int count = 0;
        for (Method method : service.getDeclaredMethods()) {
            if (!"setStreamVolume".equals(method.getName()) || method.getParameterCount() < 3) {
                continue;
            }
            try {
                module.hook(method)
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .setId(prefix + "-set-volume-" + count)
                        .intercept(chain -> {
                            List<Object> args = chain.getArgs();
                            // An empty argument list gives null, which is not an Integer, so such
                            // a call counts as non-media and always proceeds.
                            Object streamArg = args.isEmpty() ? null : args.get(0);
                            boolean mediaStream = streamArg instanceof Integer && (Integer) streamArg == AudioManager.STREAM_MUSIC;
                            // Direct media volume changes from untrusted callers are dropped,
                            // unless they come from inside an adjust call.
                            if (mediaStream && !canChangeMediaVolume() && VOLUME_ADJUST_DEPTH.get() == 0) {
                                // Returning null without calling proceed means the original method
                                // body never runs.
                                Engine.noteVolumeBlocked();
                                return null;
                            }
                            return chain.proceed();
                        });
                module.deoptimize(method);
            } catch (Throwable t) {
                module.log(Log.WARN, TAG, prefix + " setStreamVolume hook failed", t);
            }
            count++;
        }
    }

    /**
     * Hooks every adjustStreamVolume and adjustSuggestedStreamVolume overload, whatever its
     * parameter count. It only raises the per-thread depth around the real call and never blocks
     * anything.
     */
    private static void installAdjustGuard(XposedModule module, Class<?> service, String prefix) {
        int count = 0;
        for (Method method : service.getDeclaredMethods()) {
            String name = method.getName();
            if (!"adjustStreamVolume".equals(name) && !"adjustSuggestedStreamVolume".equals(name)) {
                continue;
            }
            try {
                module.hook(method)
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .setId(prefix + "-adjust-" + count)
                        .intercept(chain -> {
                            // The old value is saved and then restored in finally rather than
                            // decremented, so nested adjusts and adjusts that throw still unwind
                            // correctly. For example, depth goes from 0 to 1 during the call and
                            // back to 0 afterwards, so a later direct set on the same thread is
                            // checked again.
                            Integer previous = VOLUME_ADJUST_DEPTH.get();
                            VOLUME_ADJUST_DEPTH.set(previous + 1);
                            try {
                                return chain.proceed();
                            } finally {
                                VOLUME_ADJUST_DEPTH.set(previous);
                            }
                        });
                module.deoptimize(method);
            } catch (Throwable t) {
                module.log(Log.WARN, TAG, prefix + " adjust hook failed", t);
            }
            count++;
        }
    }

    /**
     * Decides by binder calling uid. Root (0), system and shell always pass. Any other uid passes
     * only if one of its packages is in the fixed list. Every failure path returns false: no
     * system context, an unknown uid, or any exception. For example, an app uid that maps only to
     * its own package falls through the loop and is refused.
     */
    private static boolean canChangeMediaVolume() {
        // Inside a binder transaction this is the uid of the IPC client being served. For a call
        // made within the same process without IPC, it is that process's own uid.
        int uid = Binder.getCallingUid();
        if (uid == 0 || uid == Process.SYSTEM_UID || uid == Process.SHELL_UID) {
            return true;
        }
        try {
            Context ctx = Env.systemContext();
            if (ctx == null) {
                return false;
            }
            // A shared uid can map to several packages, and a match on any one of them is enough.
            String[] packages = ctx.getPackageManager().getPackagesForUid(uid);
            if (packages == null) {
                return false;
            }
            for (String pkg : packages) {
                if ("com.android.systemui".equals(pkg)
                        || "com.android.settings".equals(pkg)
                        || "com.miui.settings".equals(pkg)
                        || "com.miui.home".equals(pkg)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // deny on uncertainty
        }
        return false;
    }

    /**
     * Reaches ActivityThread.currentActivityThread().getSystemContext() by reflection because
     * these are hidden APIs. Any failure yields null, which makes canChangeMediaVolume refuse.
     */
    private static Context systemContext() {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object thread = at.getMethod("currentActivityThread").invoke(null);
            return (Context) at.getMethod("getSystemContext").invoke(thread);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Everything here depends on loading AudioService. If loadClass throws, the outer catch logs
     * the failure and this method installs no hooks.
     */
    private static void installAudioServiceContextHook(XposedModule module, ClassLoader classLoader) {
        try {
            Class<?> audioService = classLoader.loadClass("com.android.server.audio.AudioService");
            Constructor<?>[] ctors = audioService.getDeclaredConstructors();
            int count = 0;
            for (Constructor<?> ctor : ctors) {
                try {
                    module.hook(ctor)
                            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                            .setId("audio-service-ctor-" + count)
                            .intercept(chain -> {
                                // Only the first Context argument is handed on. This runs before
                                // proceed, so the object given to provideAudioService has not yet
                                // run its constructor body.
                                for (Object arg : chain.getArgs()) {
                                    if (arg instanceof Context) {
                                        Engine.provideContext((Context) arg);
                                        break;
                                    }
                                }
                                Engine.provideAudioService(chain.getThisObject());
                                return chain.proceed();
                            });
                    // Counts only successful installs, which the summary log reports as count of
                    // total constructors.
                    count++;
                } catch (Throwable t) {
                    module.log(Log.WARN, TAG, "AudioService constructor hook failed", t);
                }
            }
            module.log(Log.INFO, TAG, "AudioService context hooks installed: " + count + " of " + ctors.length);
            try {
                // systemReady and getStreamVolume supply the same instance again, so Engine can
                // still get it if every constructor hook failed.
                Method systemReady = audioService.getDeclaredMethod("systemReady");
                module.hook(systemReady)
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .setId("audio-service-system-ready")
                        .intercept(chain -> {
                            Engine.provideAudioService(chain.getThisObject());
                            return chain.proceed();
                        });
                module.log(Log.INFO, TAG, "AudioService.systemReady hook installed");
            } catch (Throwable t) {
                module.log(Log.WARN, TAG, "AudioService.systemReady hook failed", t);
            }
            // Deoptimize so the hook also fires from inlined call sites.
            try {
                // Only the single-int overload is looked up. getDeclaredMethod throws if it is
                // absent, and that failure is logged.
                Method getStreamVolume = audioService.getDeclaredMethod("getStreamVolume", int.class);
                module.hook(getStreamVolume)
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .setId("audio-service-get-volume")
                        .intercept(chain -> {
                            Engine.provideAudioService(chain.getThisObject());
                            return chain.proceed();
                        });
                module.deoptimize(getStreamVolume);
                module.log(Log.INFO, TAG, "AudioService.getStreamVolume hook installed");
            } catch (Throwable t) {
                module.log(Log.WARN, TAG, "AudioService.getStreamVolume hook failed", t);
            }
            // Adjust guards go in before the set guards. With the shared prefix, their ids are
            // audio-service-adjust-N and audio-service-set-volume-N.
            installAdjustGuard(module, audioService, "audio-service");
            installVolumeGuard(module, audioService, "audio-service");
            try {
                Class<?> binderService = classLoader.loadClass("com.android.server.audio.AudioService");
                installVolumeGuard(module, binderService, "audio-binder");
            } catch (Throwable t) {
                module.log(Log.WARN, TAG, "BinderService volume hook failed", t);
            }
        } catch (Throwable t) {
            module.log(Log.WARN, TAG,
                    "AudioService not hookable, falling back to ActivityThread context", t);
        }
    }
}
