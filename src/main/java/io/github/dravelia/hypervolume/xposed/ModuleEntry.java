/*
 * Entry point the Xposed framework calls into. It logs each process load, installs the
 * AudioService hooks when system_server starts, and on hot reload stops Engine, unhooks the
 * previous hooks and installs them again. Each stage catches Throwable, so a failure is logged
 * instead of propagating to the framework.
 */
package io.github.dravelia.hypervolume.xposed;

import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

public class ModuleEntry extends XposedModule {
    private static final String TAG = "HyperVolume";

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        log(Log.INFO, TAG, "module loaded: process=" + param.getProcessName()
                + " systemServer=" + param.isSystemServer()
                + " api=" + getApiVersion()
                + " framework=" + getFrameworkName() + " " + getFrameworkVersion());
    }

    @Override
    public void onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam param) {
        Log.i("MultiVolumeBoot", "onSystemServerStarting api=" + getApiVersion());
        // getFrameworkProperties returns a bit mask. A missing capability bit only produces a
        // warning, and installation is still attempted.
        long caps = getFrameworkProperties();
        log(Log.INFO, TAG, "system_server starting, api=" + getApiVersion()
                + ", caps=" + caps);
        // Bit 0 is the PROP_CAP_SYSTEM capability.
        if ((caps & 1L) == 0) {
            log(Log.WARN, TAG, "framework does not report PROP_CAP_SYSTEM; hooking may fail");
        }
        try {
            HookInstaller.install(this, param.getClassLoader());
        } catch (Throwable t) {
            log(Log.ERROR, TAG, "hook installation failed", t);
        }
        Engine.boot(this);
    }

    @Override
    public boolean onHotReloading(XposedModuleInterface.HotReloadingParam param) {
        log(Log.INFO, TAG, "hot reload requested, stopping engine");
        try {
            // Engine is stopped before returning true, which accepts the reload. The old hook
            // handles are removed only later, in onHotReloaded.
            Engine.shutdown();
        } catch (Throwable t) {
            log(Log.WARN, TAG, "engine shutdown failed", t);
        }
        return true;
    }

    @Override
    public void onHotReloaded(XposedModuleInterface.HotReloadedParam param) {
        log(Log.INFO, TAG, "hot reloaded, reinstalling hooks");
        try {
            // Each old handle is unhooked on its own and its failure ignored, so one stale handle
            // doesn't stop the others or the reinstall.
            for (XposedInterface.HookHandle handle : param.getOldHookHandles()) {
                try {
                    handle.unhook();
                } catch (Throwable ignored) {
                }
            }
            // Here the class loader comes from searching the loader chain rather than from a
            // starting param.
            HookInstaller.install(this, frameworkClassLoader());
        } catch (Throwable t) {
            log(Log.ERROR, TAG, "reinstall after hot reload failed", t);
        }
    }

    // Walks up from the system class loader to the first one that can see AudioService.
    private static ClassLoader frameworkClassLoader() {
        // If no loader in the chain can load AudioService, the system class loader is returned.
        // HookInstaller's loadClass then fails, and that failure is logged.
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        while (cl != null) {
            try {
                cl.loadClass("com.android.server.audio.AudioService");
                return cl;
            } catch (Throwable ignored) {
                cl = cl.getParent();
            }
        }
        return ClassLoader.getSystemClassLoader();
    }
}
