/*
 * Tells the about page (the device's "My device" fragment) from the other sub-pages.
 */
package io.github.torratia.settingslayout;

final class AboutIos {
    private static final String ABOUT = "com.android.settings.device.MiuiMyDeviceSettings";

    private AboutIos() {}

    static boolean isAboutFragment(Object fragment) {
        return fragment != null && ABOUT.equals(fragment.getClass().getName());
    }
}
