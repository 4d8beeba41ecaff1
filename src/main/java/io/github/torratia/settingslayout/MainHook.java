/*
 * The entry class that the Xposed framework reads from assets/xposed_init and calls for every app
 * package it loads; only the Settings app gets the hooks.
 */
package io.github.torratia.settingslayout;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public final class MainHook implements IXposedHookLoadPackage {
    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        if ("com.android.settings".equals(lpparam.packageName)) {
            Hook.install(lpparam.classLoader);
        }
    }
}
