/*
 * Stand-in for the Xposed API. hookAllMethods registers a hook on every method of that name that
 * the class declares; invokeHooked is the host side: the stand-in Settings classes run each
 * hooked method through it, so before-hooks run in order (one that sets a result skips the rest
 * and the original), then the original, then the after-hooks in reverse order.
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new HashMap<>();

    private XposedBridge() {}

    /** The original body of a hooked method, called with the (possibly rewritten) args. */
    public interface Original {
        Object call(Object[] args) throws Throwable;
    }

    public static void hookAllMethods(Class<?> cls, String name, XC_MethodHook hook) {
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name)) hookMethod(m, hook);
        }
    }

    static synchronized void hookMethod(Member method, XC_MethodHook hook) {
        HOOKS.computeIfAbsent(method, k -> new ArrayList<>()).add(hook);
    }

    public static void log(String text) {
        System.out.println(text);
    }

    public static void log(Throwable t) {
        t.printStackTrace(System.out);
    }

    /** Runs the method {@code cls.name(types)} on thisObject through its hooks. */
    public static Object invokeHooked(Class<?> cls, String name, Class<?>[] types, Object thisObject,
                                      Object[] args, Original original) {
        List<XC_MethodHook> hooks;
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        try {
            param.method = cls.getDeclaredMethod(name, types);
            synchronized (XposedBridge.class) {
                hooks = new ArrayList<>(HOOKS.getOrDefault(param.method, List.of()));
            }
            param.thisObject = thisObject;
            param.args = Arrays.copyOf(args, args.length);
            int ran = 0;
            while (ran < hooks.size() && !param.returnEarly) {
                hooks.get(ran++).beforeHookedMethod(param);
            }
            if (!param.returnEarly) param.setResult(original.call(param.args));
            for (int i = ran - 1; i >= 0; i--) hooks.get(i).afterHookedMethod(param);
            return param.getResult();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
