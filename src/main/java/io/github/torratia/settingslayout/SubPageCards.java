/*
 * Dresses every Settings sub-page: after the sub-page fragment base creates its view and again on
 * resume, it adds the intro card, restyles the title, refreshes the top bar and forces the header
 * blur on. Each step guards itself, so one failing leaves the others and the page running.
 */
package io.github.torratia.settingslayout;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

final class SubPageCards {
    private SubPageCards() {}

    static void install(ClassLoader loader) {
        Class<?> base = XposedHelpers.findClassIfExists(
                "com.android.settings.SettingsPreferenceFragment", loader);
        if (base == null) {
            XLog.w("sub-page fragment base not found");
            return;
        }
        XC_MethodHook hook = new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                try {
                    Object fragment = param.thisObject;
                    IntroCard.attach(fragment);
                    UiTweaks.restyleSubPageTitle(HeaderData.activity(fragment));
                    UiTweaks.refreshTopBar(fragment);
                    ForceBlur.forceHeaderBlur(fragment);
                } catch (Throwable t) {
                    XLog.e("sub-page styling", t);
                }
            }
        };
        XposedBridge.hookAllMethods(base, "onViewCreated", hook);
        XposedBridge.hookAllMethods(base, "onResume", hook);
    }
}
