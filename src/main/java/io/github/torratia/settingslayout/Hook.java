/*
 * Hooks the Settings main fragment once per process and then installs the other page modules.
 * Every overload of buildAdapter, onViewCreated, onResume, onPause and onDestroy is hooked to run
 * after the original. Header data, card margins and the bottom search are applied after the
 * adapter is built and again on resume, while the headset watcher is attached on view creation and
 * resume and detached on pause and destroy. Each hook catches its own errors, so one module
 * failing does not stop the others or the host.
 */
package io.github.torratia.settingslayout;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

/**
 * Installs all Settings integrations once per process and dispatches lifecycle
 * events to each page-specific module.
 */
final class Hook {
    private static boolean installed;

    private Hook() {
    }

    /** Install once; later calls are no-ops. */
    static void install(ClassLoader loader) {
        if (installed) {
            return;
        }
        // Set before the class lookup, so a missing fragment class or a partial install is never
        // retried in this process.
        installed = true;

        Class<?> fragmentClass = XposedHelpers.findClassIfExists(
                "com.android.settings.SettingsFragment", loader);
        if (fragmentClass == null) {
            XLog.e("com.android.settings.SettingsFragment not found", null);
            return;
        }
        // hookAllMethods covers every overload whatever its parameters; the adapter's views are
        // new here, so header data and margins are applied again.
        XposedBridge.hookAllMethods(fragmentClass, "buildAdapter", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                try {
                    Object fragment = param.thisObject;
                    HeaderData.apply(fragment);
                    CardMargins.apply(fragment);
                    BottomSearch.install(fragment);
                } catch (Throwable t) {
                    XLog.e("after buildAdapter", t);
                }
            }
        });
        XposedBridge.hookAllMethods(fragmentClass, "onViewCreated", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                try {
                    BottomSearch.install(param.thisObject);
                    // attach is a no-op for an owner already registered, so the onResume call
                    // below registers nothing twice.
                    HeadsetWatcher.attach(param.thisObject);
                } catch (Throwable t) {
                    XLog.e("after onViewCreated", t);
                }
            }
        });
        XposedBridge.hookAllMethods(fragmentClass, "onResume", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                try {
                    Object fragment = param.thisObject;
                    HeaderData.apply(fragment);
                    CardMargins.apply(fragment);
                    BottomSearch.install(fragment);
                    // Needed because onPause detached the watcher; resuming registers the callback
                    // again and reapplies the page changes.
                    HeadsetWatcher.attach(fragment);
                } catch (Throwable t) {
                    XLog.e("after onResume", t);
                }
            }
        });
        XposedBridge.hookAllMethods(fragmentClass, "onPause", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                try {
                    // Stops headset-triggered refreshes while the page is paused; detach tolerates
                    // being called again from onDestroy.
                    HeadsetWatcher.detach(param.thisObject);
                } catch (Throwable t) {
                    XLog.e("after onPause", t);
                }
            }
        });
        XposedBridge.hookAllMethods(fragmentClass, "onDestroy", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                try {
                    HeadsetWatcher.detach(param.thisObject);
                } catch (Throwable t) {
                    XLog.e("after onDestroy", t);
                }
            }
        });

        // These class-level installs are reached only when SettingsFragment was found, since a
        // missing class returns above.
        AirplaneSwitch.install(loader);
        CardMargins.install(loader);
        HeaderOverlay.install(loader);
        AccountCard.install(loader);
        CardFix.install(loader);
        SubPageCards.install(loader);
        WirelessPage.install(loader);
        ForceBlur.install(loader);
        TitleFix.install(loader);
        TitleOverlay.install(loader);
        SubPageTopBar.install(loader);
        UiTweaks.installTopBar(loader);
        AboutExtras.install(loader);

        XLog.i("hooks installed");
    }
}
