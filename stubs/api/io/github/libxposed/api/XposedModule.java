/*
 * Stand-in for the Xposed framework's XposedModule (libxposed API). The real framework patches
 * ART so that calling a hooked member runs its interceptors; here hooks are kept per Member and
 * run when a call goes through invoke(), which plays ART's part. Logs go to standard output.
 */
package io.github.libxposed.api;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private static final Map<Member, List<Hook>> HOOKS = new ConcurrentHashMap<>();
    private final List<HookHandle> handles = new CopyOnWriteArrayList<>();

    public int getApiVersion() {
        return 102;
    }

    public String getFrameworkName() {
        return "stand-in";
    }

    public String getFrameworkVersion() {
        return "1";
    }

    /** Bit 0 is PROP_CAP_SYSTEM: this stand-in can hook system_server. */
    public long getFrameworkProperties() {
        return 1L;
    }

    public void log(int priority, String tag, String msg) {
        System.out.println("[" + "??VDIWEA".charAt(Math.max(0, Math.min(7, priority))) + "/" + tag + "] " + msg);
    }

    public void log(int priority, String tag, String msg, Throwable tr) {
        log(priority, tag, msg + ": " + tr);
    }

    public HookBuilder hook(Member member) {
        return new HookBuilder(member, handles);
    }

    /** The framework's own record of this module's hooks, handed back on hot reload. */
    public List<HookHandle> hookHandles() {
        return new ArrayList<>(handles);
    }

    public boolean deoptimize(Member member) {
        return HOOKS.containsKey(member);
    }

    /** Chains the hook's settings, as the framework's builder does. */
    public static final class HookBuilder {
        private final Member member;
        private ExceptionMode mode = ExceptionMode.DEFAULT;
        private String id;
        private final List<HookHandle> handles;

        HookBuilder(Member member, List<HookHandle> handles) {
            this.member = member;
            this.handles = handles;
        }

        public HookBuilder setExceptionMode(ExceptionMode mode) {
            this.mode = mode;
            return this;
        }

        public HookBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public HookHandle intercept(Hooker hooker) {
            Hook hook = new Hook(member, hooker, mode, id);
            HOOKS.computeIfAbsent(member, m -> new CopyOnWriteArrayList<>()).add(hook);
            handles.add(hook);
            return hook;
        }
    }

    private static final class Hook implements HookHandle {
        final Member member;
        final Hooker hooker;
        final ExceptionMode mode;
        final String id;

        Hook(Member member, Hooker hooker, ExceptionMode mode, String id) {
            this.member = member;
            this.hooker = hooker;
            this.mode = mode;
            this.id = id;
        }

        @Override
        public void unhook() {
            List<Hook> list = HOOKS.get(member);
            if (list != null && list.remove(this)) System.out.println("[framework] unhooked " + id);
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /**
     * Plays ART's part: calls a method (or, with thisObject null, a constructor, returning the new
     * object) so that its hooks run first, newest outermost.
     */
    public static Object invoke(Member member, Object thisObject, Object... args) throws Throwable {
        Object self = thisObject;
        if (member instanceof Constructor) self = allocate(member.getDeclaringClass());
        List<Hook> hooks = new ArrayList<>(HOOKS.getOrDefault(member, List.of()));
        Object result = new Call(member, self, Arrays.asList(args), hooks, hooks.size() - 1).proceed();
        return member instanceof Constructor ? self : result;
    }

    private static final class Call implements Chain {
        final Member member;
        final Object self;
        final List<Object> args;
        final List<Hook> hooks;
        final int index;

        Call(Member member, Object self, List<Object> args, List<Hook> hooks, int index) {
            this.member = member;
            this.self = self;
            this.args = args;
            this.hooks = hooks;
            this.index = index;
        }

        @Override public List<Object> getArgs() { return args; }

        @Override public Object getThisObject() { return self; }

        @Override
        public Object proceed() throws Throwable {
            if (index < 0) return original(member, self, args.toArray());
            Call next = new Call(member, self, args, hooks, index - 1);
            Hook hook = hooks.get(index);
            try {
                return hook.hooker.intercept(next);
            } catch (Throwable t) {
                // PROTECTIVE: a failing interceptor is skipped and the call goes on without it.
                if (hook.mode != ExceptionMode.PROTECTIVE) throw t;
                return next.proceed();
            }
        }
    }

    private static Object original(Member member, Object self, Object[] args) throws Throwable {
        try {
            if (member instanceof Method) {
                Method m = (Method) member;
                m.setAccessible(true);
                return m.invoke(self, args);
            }
            // A constructor runs on a fresh object whose fields are then copied into the one the
            // hooks already saw.
            Constructor<?> c = (Constructor<?>) member;
            c.setAccessible(true);
            Object built = c.newInstance(args);
            for (Class<?> k = c.getDeclaringClass(); k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    f.set(self, f.get(built));
                }
            }
            return null;
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static Object allocate(Class<?> type) throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
    }
}
