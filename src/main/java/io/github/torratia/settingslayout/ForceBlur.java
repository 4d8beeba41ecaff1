/*
 * Forces the Miuix material blur on inside the hooked app and lets NestedHeaderLayout headers use
 * the blur radius from Prefs instead of their built-in one. install looks up the capability and
 * blur utility classes in the app's class loader, forces the static support flags to true and
 * replaces their boolean queries so they always answer true. It hooks MiuiBlurUiHelper only when
 * the blur utility class exists. forceHeaderBlur is a separate entry point that reads an adapter's
 * header layout and switches its blur on through the reflective call helper, which quietly returns
 * null whenever a method is missing.
 */
package io.github.torratia.settingslayout;

import android.view.View;
import android.view.ViewParent;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class ForceBlur {

    /**
     * Set only once the capability class has been found, so a call that finds no class leaves it
     * false and a later install can try again.
     */
    private static boolean installed;

    private ForceBlur() {
    }

    /**
     * Does nothing on a repeat call; a second run would add a second set of hooks on the same
     * methods.
     */
    static void install(ClassLoader loader) {
        if (installed) {
            return;
        }
        Class<?> capability = XposedHelpers.findClassIfExists("miuix.core.util.HyperMaterialUtils", loader);
        Class<?> blur = XposedHelpers.findClassIfExists("miuix.core.util.MiuiBlurUtils", loader);
        // Without the capability class nothing is hooked, not even the blur utility methods,
        // because the support flags are the gate the rest depends on.
        if (capability == null) {
            XLog.e("HyperMaterialUtils not found, blur stays as-is", null);
            return;
        }
        installed = true;
        // Runs before any field is written or method replaced, so the logged value is the one the
        // app itself reports.
        XLog.i("hyper material supported=" + probeSupport(capability));
        // Each field is set on its own and a missing one is only logged, so an app that declares
        // only some of these flags still gets the others.
        setStaticBoolean(capability, "isForceEnable", true);
        setStaticBoolean(capability, "SUPPORT_HYPER_MATERIAL", true);
        setStaticBoolean(capability, "mIsSupport", true);
        // Every overload of each named method is replaced, so the original checks never run and
        // their arguments are ignored.
        forceTrue(capability, "isSupport");
        forceTrue(capability, "isEnable");
        forceTrue(capability, "isFeatureEnable");
        forceTrue(capability, "isDefaultFeatureEnable");
        forceTrue(capability, "hasMaterialPermission");
        // The header radius hooks go in only when the blur utility class is present.
        if (blur != null) {
            forceTrue(blur, "isEnable");
            forceTrue(blur, "isEffectEnable");
            hookNestedHeaderRadius(loader);
        }
        XLog.i("forced MIUI material blur on");
    }

    /**
     * Replaces the blur radius Miuix uses for a NestedHeaderLayout header with the
     * configured top bar blur radius.
     */
    private static void hookNestedHeaderRadius(ClassLoader loader) {
        Class<?> blurHelper = XposedHelpers.findClassIfExists("miuix.view.MiuiBlurUiHelper", loader);
        if (blurHelper == null) {
            XLog.w("MiuiBlurUiHelper not found, native header radius stays fixed");
            return;
        }
        try {
            // A before-hook is needed because the third argument has to be rewritten before the
            // original method reads it.
            XposedBridge.hookAllMethods(blurHelper, "setBlurParams", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        // Only the three-argument overload is touched; any other overload keeps
                        // the radius it was given.
                        if (param.args == null || param.args.length != 3) {
                            return;
                        }
                        View blurredView = headerView(param.thisObject);
                        if (blurredView == null) {
                            return;
                        }
                        // Errors are caught inside the hook so a failing lookup leaves the
                        // original call running with its own radius.
                        param.args[2] = Prefs.topBarBlurRadius(blurredView.getContext());
                    } catch (Throwable t) {
                        XLog.w("header blur radius hook failed: " + t);
                    }
                }
            });
            // re-apply our radius to the helper's fields right before it refreshes the blur
            XposedBridge.hookAllMethods(blurHelper, "refreshBlur", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        View blurredView = headerView(param.thisObject);
                        if (blurredView == null) {
                            return;
                        }
                        int radius = Prefs.topBarBlurRadius(blurredView.getContext());
                        // Both fields get the same radius, so whichever one refreshBlur reads, the
                        // header blur matches the value from Prefs.
                        HeaderData.setIntField(param.thisObject, "mBlurEffect", radius);
                        HeaderData.setIntField(param.thisObject, "mBlurRadius", radius);
                    } catch (Throwable t) {
                        XLog.w("header blur refresh hook failed: " + t);
                    }
                }
            });
            XLog.i("hooked MiuiBlurUiHelper (header radius + refreshBlur)");
        } catch (Throwable t) {
            XLog.e("header blur radius hook failed", t);
        }
    }

    /** Resolves the blurred view of a MiuiBlurUiHelper instance if its parent is a NestedHeaderLayout. */
    private static View headerView(Object helper) {
        Object view = HeaderData.field(helper, "mViewApplyBlur");
        if (!(view instanceof View)) {
            return null;
        }
        View blurredView = (View) view;
        ViewParent parent = blurredView.getParent();
        // Matches by class-name suffix rather than class identity, so any class whose name ends in
        // NestedHeaderLayout counts, while every other blurred view keeps its own radius.
        if (parent == null || !parent.getClass().getName().endsWith("NestedHeaderLayout")) {
            return null;
        }
        return blurredView;
    }

    /**
     * Turns the nested header layout's blur flags back on and reapplies the blur.
     */
    static void forceHeaderBlur(Object adapter) {
        try {
            // An adapter without this field, or with it null, is left as it is.
            Object headerLayout = HeaderData.field(adapter, "mNestedHeaderLayout");
            if (headerLayout == null) {
                return;
            }
            // Each call is skipped without error if the layout has no matching method, so the
            // remaining switches are still tried.
            call(headerLayout, "setSupportBlur", true);
            call(headerLayout, "setEnableBlur", true);
            call(headerLayout, "applyBlur", true);
            call(headerLayout, "setOverlayMode", true);
            // Relayout and redraw make the new blur flags show up at once instead of waiting for
            // the next pass.
            if (headerLayout instanceof View) {
                View view = (View) headerLayout;
                view.requestLayout();
                view.invalidate();
            }
            XLog.i("nested header blur forced on");
        } catch (Throwable t) {
            XLog.e("force header blur failed", t);
        }
    }

    private static boolean probeSupport(Class<?> capability) {
        // The two static fields are tried in this order and the first one holding a Boolean
        // decides; a field that is missing or of another type falls through.
        for (String fieldName : new String[]{"SUPPORT_HYPER_MATERIAL", "mIsSupport"}) {
            try {
                Field field = capability.getDeclaredField(fieldName);
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Boolean) {
                    return (Boolean) value;
                }
            } catch (Throwable ignored) {
            }
        }
        // isSupport() is asked only when neither field gave an answer.
        try {
            Method method = capability.getDeclaredMethod("isSupport");
            method.setAccessible(true);
            Object value = method.invoke(null);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
        } catch (Throwable ignored) {
        }
        XLog.i("hyper material support probe inconclusive, forcing hooks anyway");
        // With no readable answer, support is assumed so the caller still logs true.
        return true;
    }

    /**
     * Works only for a static boolean field declared on exactly this class; inherited fields are
     * not found by getDeclaredField.
     */
    private static void setStaticBoolean(Class<?> clazz, String name, boolean value) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, value);
        } catch (Throwable t) {
            XLog.w("cannot set " + clazz.getSimpleName() + "." + name + ": " + t);
        }
    }

    /**
     * A failure to hook one name is logged and install goes on with the next one.
     */
    private static void forceTrue(Class<?> clazz, String name) {
        try {
            XposedBridge.hookAllMethods(clazz, name, new XC_MethodReplacement() {
                @Override
                protected Object replaceHookedMethod(MethodHookParam param) {
                    return Boolean.TRUE;
                }
            });
        } catch (Throwable t) {
            XLog.w("cannot force " + name + ": " + t);
        }
    }

    /**
     * Finds a method by name and runtime argument types on the target's class or any superclass,
     * private ones included, and invokes the first match. It returns null for a null target, for
     * no match, for an exception from the call and for a void method, so callers cannot tell these
     * apart.
     */
    private static Object call(Object target, String method, Object... args) {
        if (target == null) {
            return null;
        }
        // The search starts at the most derived class, so an override is found before the method
        // it overrides.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method candidate : c.getDeclaredMethods()) {
                if (!candidate.getName().equals(method) || candidate.getParameterCount() != args.length) {
                    continue;
                }
                Class<?>[] types = candidate.getParameterTypes();
                boolean compatible = true;
                for (int i = 0; i < types.length; i++) {
                    // A primitive parameter needs a non-null argument of exactly its box type:
                    // Boolean.TRUE fits a boolean parameter, but an Integer does not fit a long,
                    // because no widening is done.
                    if (types[i].isPrimitive()) {
                        compatible = args[i] != null && box(types[i]).isInstance(args[i]);
                    } else {
                        compatible = args[i] == null || types[i].isInstance(args[i]);
                    }
                    if (!compatible) {
                        break;
                    }
                }
                if (!compatible) {
                    continue;
                }
                // The first compatible method is the only one invoked; if it throws, no further
                // candidates are tried.
                try {
                    candidate.setAccessible(true);
                    return candidate.invoke(target, args);
                } catch (Throwable ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Maps each primitive type to its wrapper for the compatibility check in call; any other type
     * gets Void.class.
     */
    private static Class<?> box(Class<?> primitive) {
        if (primitive == int.class) {
            return Integer.class;
        } else if (primitive == long.class) {
            return Long.class;
        } else if (primitive == boolean.class) {
            return Boolean.class;
        } else if (primitive == float.class) {
            return Float.class;
        } else if (primitive == double.class) {
            return Double.class;
        } else if (primitive == short.class) {
            return Short.class;
        } else if (primitive == byte.class) {
            return Byte.class;
        } else if (primitive == char.class) {
            return Character.class;
        } else {
            return Void.class;
        }
    }
}
