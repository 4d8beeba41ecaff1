/*
 * The module's tunables, read from global settings under the ilayout_ prefix, for example
 * `settings put global ilayout_topbar_alpha 30`. An unset or unreadable value gives the default.
 */
package io.github.torratia.settingslayout;

import android.content.Context;
import android.provider.Settings;

final class Prefs {
    private static final String PREFIX = "ilayout_";

    private Prefs() {}

    static int getInt(Context ctx, String key, int def) {
        try {
            return Settings.Global.getInt(ctx.getContentResolver(), PREFIX + key, def);
        } catch (Throwable t) {
            return def;
        }
    }

    /** Top-bar blur radius in dp, 20 by default. */
    static int topBarBlurRadius(Context ctx) {
        return getInt(ctx, "topbar_blur_radius", 20);
    }

    /** Whether the scrolled top bar shows its divider; on by default, 0 turns it off. */
    static boolean topBarDivider(Context ctx) {
        return getInt(ctx, "topbar_divider", 1) != 0;
    }
}
