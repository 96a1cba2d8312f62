/*
 * Stand-in for the Xposed framework's XposedModuleInterface (libxposed API): the callbacks a module
 * overrides and the parameters the framework hands them. Only the members this module calls.
 */
package io.github.libxposed.api;

import java.util.List;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        String getProcessName();

        boolean isSystemServer();
    }

    interface SystemServerStartingParam {
        ClassLoader getClassLoader();
    }

    interface HotReloadingParam {
    }

    interface HotReloadedParam {
        List<XposedInterface.HookHandle> getOldHookHandles();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    default void onSystemServerStarting(SystemServerStartingParam param) {
    }

    default boolean onHotReloading(HotReloadingParam param) {
        return false;
    }

    default void onHotReloaded(HotReloadedParam param) {
    }
}
