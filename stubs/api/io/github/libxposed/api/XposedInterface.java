/*
 * Stand-in for the Xposed framework's XposedInterface (libxposed API), which the framework
 * supplies at run time and no registry serves. Only the members this module calls are here.
 */
package io.github.libxposed.api;

import java.util.List;

public interface XposedInterface {
    /** How an exception thrown by an interceptor is treated. */
    enum ExceptionMode { DEFAULT, PROTECTIVE, PASSTHROUGH }

    /** One call of a hooked member, as an interceptor sees it. */
    interface Chain {
        List<Object> getArgs();

        Object getThisObject();

        /** Runs the next interceptor, or the original member after the last one. */
        Object proceed() throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookHandle {
        void unhook();
    }
}
