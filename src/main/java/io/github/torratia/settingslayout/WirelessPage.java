/*
 * Hooks the MIUI wireless settings fragment so that, after its view is created and each time it
 * resumes, the top-level preference screen is scanned and any row that looks like airplane mode is
 * removed. install() finds the fragment class through the app's class loader and attaches one
 * shared after-hook to both callbacks. The hook hands the fragment to inject(), which reaches
 * every preference method through call(), a reflective lookup that returns null instead of
 * throwing. Failures are logged through XLog and swallowed, so the settings screen keeps running
 * when classes or methods differ.
 */
package io.github.torratia.settingslayout;

import android.app.Activity;
import android.content.Context;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;

/**
 * Edits on the wireless page: removes the 飞行模式 (airplane mode) row.
 */
final class WirelessPage {

    private static final String KEY = "ios_interconnection";

    private WirelessPage() {
    }

    static void install(ClassLoader classLoader) {
        try {
            Class<?> wireless = XposedHelpers.findClassIfExists(
                    "com.android.settings.MiuiWirelessSettings", classLoader);
            // findClassIfExists returns null rather than throwing when the class is absent, so
            // nothing is hooked and only a warning is logged.
            if (wireless == null) {
                XLog.w("MiuiWirelessSettings not found");
                return;
            }
            XC_MethodHook hook = new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    // Exceptions are caught here so they never reach the fragment's own lifecycle
                    // method.
                    try {
                        inject(param.thisObject);
                    } catch (Throwable t) {
                        XLog.e("wireless page edit failed", t);
                    }
                }
            };
            // inject() only removes rows, so running it from several callbacks is harmless.
            XposedBridge.hookAllMethods(wireless, "onViewCreated", hook);
            // Hooking onResume too repeats the scan every time the page comes back to the
            // foreground.
            XposedBridge.hookAllMethods(wireless, "onResume", hook);
            XLog.i("hooked MiuiWirelessSettings (airplay row / airplane removal)");
        } catch (Throwable t) {
            XLog.e("wireless page hook failed", t);
        }
    }

    private static void inject(Object fragment) {
        Object screen = call(fragment, "getPreferenceScreen");
        if (screen == null) return;
        // Only top-level rows; iterate backwards so removals don't shift pending indices.
        Object countObj = call(screen, "getPreferenceCount");
        // A non-Integer result, including null when the method is missing, counts as zero rows, so
        // the loop does nothing.
        int count = countObj instanceof Integer ? (Integer) countObj : 0;
        for (int i = count - 1; i >= 0; i--) {
            Object pref = call(screen, "getPreference", i);
            if (pref == null) continue;
            // String.valueOf turns a null title or key into the text "null", so contains() never
            // throws; matching is by substring, so a key such as "toggle_airplane_mode" matches
            // "airplane".
            String title = String.valueOf(call(pref, "getTitle"));
            String key = String.valueOf(call(pref, "getKey"));
            boolean flight = title.contains("飞行模式")
                    || key.contains("airplane") || key.contains("flight_mode");
            if (flight) {
                call(screen, "removePreference", pref);
                XLog.i("removed airplane row from wireless page: " + title);
            }
        }
    }

    // ------------------------------------------------------------------
    // small helpers (tolerant reflection)
    // ------------------------------------------------------------------

    private static Object firstPreference(Object screen) {
        Object countObj = call(screen, "getPreferenceCount");
        int n = countObj instanceof Integer ? (Integer) countObj : 0;
        for (int i = 0; i < n; i++) {
            Object p = call(screen, "getPreference", i);
            if (p == null) continue;
            String className = p.getClass().getName();
            if (className.contains("Category")) continue;
            Object widgetLayout = call(p, "getWidgetLayoutResource");
            if (widgetLayout instanceof Integer && ((Integer) widgetLayout) != 0) continue;
            if (call(p, "getTitle") != null) return p;
        }
        return null;
    }

    private static Context contextOf(Object fragment) {
        Object activity = call(fragment, "getActivity");
        if (activity instanceof Activity) return (Activity) activity;
        Object ctx = HeaderData.field(fragment, "mContext");
        return ctx instanceof Context ? (Context) ctx : null;
    }

    /**
     * Walks from the runtime class up through its superclasses and invokes the first declared
     * method whose name and parameter count match, ignoring parameter types; a null target, no
     * match or any invocation failure all yield null.
     */
    private static Object call(Object target, String method, Object... args) {
        if (target == null) return null;
        Class<?> c = target.getClass();
        while (c != null) {
            for (Method m : c.getDeclaredMethods()) {
                // Only the argument count is compared, so the first same-arity overload is tried,
                // and if it fails null is returned without trying the others.
                if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (Throwable ignored) {
                    return null;
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }
}
