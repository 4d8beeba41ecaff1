/*
 * Adds an extra "general" entry to the MIUI about-phone settings page through Xposed hooks.
 * install hooks the fragment's view creation and resume. Each time, inject resolves a Context,
 * checks the preference screen for an item keyed KEY, and if none is found builds a new preference
 * that opens OtherPersonalSettings. The new item reuses the class and layout of the first plain
 * item already on the screen, or else a library Preference class and a default layout. All
 * framework access goes through the reflective call helper, which returns null on any failure so
 * each step can simply return early.
 */
package io.github.torratia.settingslayout;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;

/**
 * "关于手机"（MiuiMyDeviceSettings）页面追加「通用」入口。
 */
final class AboutExtras {
    /**
     * Used as the new item's key, as the marker inject checks to avoid adding the entry twice, and
     * as a key firstPreference skips so the entry never copies itself.
     */
    private static final String KEY = "ios_general";

    private AboutExtras() {
    }

    static void install(ClassLoader cl) {
        try {
            Class<?> myDevice = XposedHelpers.findClassIfExists(
                    "com.android.settings.device.MiuiMyDeviceSettings", cl);
            // findClassIfExists returns null instead of throwing, so a build without this class
            // only logs and installs nothing.
            if (myDevice == null) {
                XLog.w("MiuiMyDeviceSettings not found");
                return;
            }
            // One hook instance runs after both lifecycle methods; exceptions are caught here so a
            // failed injection never propagates into the settings page.
            XC_MethodHook hook = new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        inject(param.thisObject);
                    } catch (Throwable t) {
                        XLog.e("about extras failed", t);
                    }
                }
            };
            XposedBridge.hookAllMethods(myDevice, "onViewCreated", hook);
            // onResume fires on every return to the page, so inject runs many times; the key
            // lookup in inject keeps it to a single entry.
            XposedBridge.hookAllMethods(myDevice, "onResume", hook);
            XLog.i("hooked MiuiMyDeviceSettings (general entry / material)");
        } catch (Throwable t) {
            XLog.e("about extras hook failed", t);
        }
    }

    private static void inject(Object fragment) {
        Context ctx = contextOf(fragment);
        if (ctx == null) {
            return;
        }

        // When there is no preference screen nothing is added.
        Object screen = call(fragment, "getPreferenceScreen");
        if (screen == null) {
            return;
        }
        if (call(screen, "findPreference", KEY) != null) {
            return; // already injected
        }

        // The title is the settings app's other_advanced_settings string, or the fixed fallback
        // when that resource cannot be found.
        Object pref = newPreference(ctx, screen, string(ctx, "other_advanced_settings", "通用"));
        if (pref == null) {
            return;
        }
        call(pref, "setFragment", "com.android.settings.personal.OtherPersonalSettings");
        call(screen, "addPreference", pref);
        XLog.i("general entry added to about page");
    }

    /**
     * 材质：对 @id/miui_version_card_view 调用 miuix 的 MiuiBlurUtils.setBackgroundBlur(view, 120)，
     * 按「参数个数 == 2」查找该方法。
     */
    private static void forceMaterial(Object fragment, Context ctx) {
        try {
            Object root = call(fragment, "getView");
            if (!(root instanceof View)) {
                return;
            }
            int cardId = ctx.getResources().getIdentifier(
                    "miui_version_card_view", "id", "com.android.settings");
            // getIdentifier yields 0 for a missing id, which becomes a null card and an early
            // return in forceBlurRadius.
            View card = cardId == 0 ? null : ((View) root).findViewById(cardId);
            forceBlurRadius(card, ctx);
        } catch (Throwable t) {
            XLog.w("about material force failed: " + t);
        }
    }

    /** 强制设置模糊半径，并把子 View 切到硬件层。 */
    private static void forceBlurRadius(View card, Context ctx) {
        if (card == null) {
            return;
        }
        Class<?> blur = XposedHelpers.findClassIfExists(
                "miuix.core.util.MiuiBlurUtils", ctx.getClassLoader());
        if (blur != null) {
            for (Method m : blur.getDeclaredMethods()) {
                if (!m.getName().equals("setBackgroundBlur") || m.getParameterCount() != 2) {
                    continue;
                }
                try {
                    m.setAccessible(true);
                    m.invoke(null, card, 120);
                    XLog.i("about hero blur forced");
                } catch (Throwable ignored) {
                }
                // Only the first two-argument overload is tried; this break ends the search even
                // when that invoke threw.
                break;
            }
        }

        if (card instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) card;
            // Only direct children get a hardware layer; deeper descendants are left as they are.
            for (int i = 0; i < group.getChildCount(); i++) {
                View v = group.getChildAt(i);
                try {
                    v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** 用首个普通列表项的类新建同类项，并复制其布局；找不到时退回 Preference 类与默认布局。 */
    private static Object newPreference(Context ctx, Object screen, String title) {
        try {
            Object reference = firstPreference(screen);
            Class<?> cls = null;
            if (reference != null) {
                cls = reference.getClass();
            } else {
                // Without a reference item the miuisettings Preference is preferred, then
                // androidx; findClass throws if both are missing, and the catch below turns that
                // into null.
                cls = XposedHelpers.findClassIfExists(
                        "com.android.settingslib.miuisettings.preference.Preference",
                        ctx.getClassLoader());
                if (cls == null) {
                    cls = XposedHelpers.findClass("androidx.preference.Preference",
                            ctx.getClassLoader());
                }
            }
            // The chosen class needs a public single-Context constructor; if it has none,
            // getConstructor throws, the failure is logged and inject adds nothing.
            Object pref = cls.getConstructor(Context.class).newInstance(ctx);
            call(pref, "setTitle", title);
            call(pref, "setKey", KEY);
            if (reference != null) {
                copyStyle(reference, pref);
            } else {
                setDefaultLayout(ctx, pref);
            }
            return pref;
        } catch (Throwable t) {
            XLog.e("create preference failed", t);
            return null;
        }
    }

    /**
     * Returns the first item that is not this entry, not a category, has no widget layout and has
     * a title. For example, with a category header followed by a titled plain item, the header is
     * skipped and the second item is returned.
     */
    private static Object firstPreference(Object screen) {
        Object countObj = call(screen, "getPreferenceCount");
        // A failed count lookup gives a non-Integer, so count is 0, the loop is skipped and null
        // is returned.
        int count = countObj instanceof Integer ? (Integer) countObj : 0;
        for (int i = 0; i < count; i++) {
            Object p = call(screen, "getPreference", i);
            if (p == null) {
                continue;
            }
            // String.valueOf turns a null key into "null", so items without a key compare without
            // throwing.
            if (KEY.equals(String.valueOf(call(p, "getKey")))) {
                continue;
            }
            if (p.getClass().getName().contains("Category")) {
                continue;
            }
            if (intOf(call(p, "getWidgetLayoutResource")) != 0) {
                continue;
            }
            if (call(p, "getTitle") == null) {
                continue;
            }
            return p;
        }
        return null;
    }

    /**
     * 把 src 的 layoutResource / widgetLayoutResource 复制到 dst。
     */
    static void copyStyle(Object src, Object dst) {
        // Zero values are skipped so dst keeps its own defaults; when src comes from
        // firstPreference its widget layout is already 0, so only the main layout is copied.
        int layout = intOf(call(src, "getLayoutResource"));
        if (layout != 0) {
            call(dst, "setLayoutResource", layout);
        }
        int widget = intOf(call(src, "getWidgetLayoutResource"));
        if (widget != 0) {
            call(dst, "setWidgetLayoutResource", widget);
        }
    }

    /**
     * 找不到参考项时使用 miuix_preference_layout 布局。
     */
    private static void setDefaultLayout(Context ctx, Object pref) {
        int layout = ctx.getResources().getIdentifier(
                "miuix_preference_layout", "layout", "com.android.settings");
        if (layout != 0) {
            call(pref, "setLayoutResource", layout);
        }
    }

    /**
     * Maps null and any non-Integer result from call, such as a failed lookup, to 0.
     */
    private static int intOf(Object o) {
        return o instanceof Integer ? (Integer) o : 0;
    }

    private static String string(Context ctx, String name, String fallback) {
        try {
            Resources res = ctx.getResources();
            // An id of 0, meaning no such string, or any exception falls through to the fallback.
            int id = res.getIdentifier(name, "string", "com.android.settings");
            if (id != 0) {
                return res.getString(id);
            }
        } catch (Throwable ignored) {
        }
        return fallback;
    }

    private static Context contextOf(Object fragment) {
        // A fragment whose getActivity returns an Activity yields that Activity; otherwise the
        // mContext field is read, and a value that is not a Context gives null, which stops
        // inject.
        Object activity = call(fragment, "getActivity");
        if (activity instanceof Activity) {
            return (Activity) activity;
        }
        Object field = HeaderData.field(fragment, "mContext");
        return field instanceof Context ? (Context) field : null;
    }

    /**
     * Searches the target's class and then each superclass for the first declared method with this
     * name and argument count that takes the arguments. For example, call(screen,
     * "getPreference", i) boxes i, and invoke unboxes it into an int parameter; primitive results
     * come back boxed.
     */
    private static Object call(Object target, String name, Object... args) {
        if (target == null) {
            return null;
        }
        Class<?> cls = target.getClass();
        while (cls != null) {
            for (Method m : cls.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                    continue;
                }
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (IllegalArgumentException otherTypes) {
                    // This overload takes other parameter types, e.g. setTitle(int) for a String:
                    // the next one is tried.
                } catch (Throwable ignored) {
                    // A failure inside the method returns null at once, so null can mean either
                    // no result or a failure.
                    return null;
                }
            }
            cls = cls.getSuperclass();
        }
        return null;
    }
}
