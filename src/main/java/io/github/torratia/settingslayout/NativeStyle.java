/*
 * Looks up labels and icons in the Settings package by name, so added rows read like the native
 * ones. A label falls back to the module's own string, read through the module's package context,
 * because module ids mean other things inside the Settings resources.
 */
package io.github.torratia.settingslayout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

final class NativeStyle {
    private static final String SETTINGS = "com.android.settings";

    private NativeStyle() {}

    /**
     * The first Settings string that exists under one of the names, else the module string; an
     * unreadable module string gives "" so the result is never null.
     */
    static String label(Context ctx, int moduleString, String... settingsStringNames) {
        Resources res = ctx.getResources();
        for (String name : settingsStringNames) {
            int id = res.getIdentifier(name, "string", SETTINGS);
            if (id != 0) return res.getString(id);
        }
        try {
            return ctx.createPackageContext(HeaderData.MODULE_PKG, Context.CONTEXT_IGNORE_SECURITY)
                    .getString(moduleString);
        } catch (Throwable t) {
            XLog.w("module string " + moduleString + " unreadable: " + t);
            return "";
        }
    }

    /** The first Settings drawable that exists under one of the names, or null. */
    static Drawable icon(Context ctx, String... drawableNames) {
        Resources res = ctx.getResources();
        for (String name : drawableNames) {
            int id = res.getIdentifier(name, "drawable", SETTINGS);
            if (id != 0) return ctx.getDrawable(id);
        }
        return null;
    }
}
