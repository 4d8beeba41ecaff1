/*
 * Keeps miuix CollapseTitle views visible by hooking every setVisibility and setVisible overload;
 * a title is covered only when its tag is this exact TAG object.
 */
package io.github.torratia.settingslayout;

import android.view.View;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

final class TitleFix {

    private TitleFix() {
    }

    /**
     * Marker compared by identity with the view's tag, so no other tag value matches.
     */
    static final Object TAG = new Object();

    /**
     * Gives up with a warning when CollapseTitle is absent; any hook failure is logged instead of
     * thrown.
     */
    static void install(ClassLoader classLoader) {
        try {
            Class<?> collapseTitle = XposedHelpers.findClassIfExists(
                    "miuix.appcompat.app.CollapseTitle", classLoader);
            if (collapseTitle == null) {
                XLog.w("CollapseTitle not found");
                return;
            }
            // Blocks attempts to hide a tagged title and forces it visible instead
            XC_MethodHook forceVisible = new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        if (!(param.thisObject instanceof View)) {
                            return;
                        }
                        View view = (View) param.thisObject;
                        if (view.getTag() != TAG) {
                            return;
                        }
                        boolean hiding = false;
                        // An int argument hides unless it is VISIBLE, and a boolean argument hides
                        // when false; other signatures pass through.
                        if (param.args.length == 1 && param.args[0] instanceof Integer) {
                            hiding = (Integer) param.args[0] != View.VISIBLE;
                        } else if (param.args.length == 1 && param.args[0] instanceof Boolean) {
                            hiding = !((Boolean) param.args[0]);
                        }
                        // Forces the view visible and opaque, then skips the original method by
                        // setting a null result. The inner setVisibility call passes VISIBLE, so
                        // this hook lets it through.
                        if (hiding) {
                            view.setVisibility(View.VISIBLE);
                            view.setAlpha(1f);
                            param.setResult(null);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            };
            XposedBridge.hookAllMethods(collapseTitle, "setVisibility", forceVisible);
            XposedBridge.hookAllMethods(collapseTitle, "setVisible", forceVisible);
            XLog.i("hooked CollapseTitle visibility (always visible)");
        } catch (Throwable t) {
            XLog.e("title fix hook failed", t);
        }
    }
}
