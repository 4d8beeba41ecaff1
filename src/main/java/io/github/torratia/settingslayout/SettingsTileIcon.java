/*
 * The focus (do not disturb) tile icon: a plain placeholder, one solid indigo circle of the
 * size the home rows use.
 */
package io.github.torratia.settingslayout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

final class SettingsTileIcon {
    private SettingsTileIcon() {}

    static Drawable forDnd(Context ctx) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(0xFF5856D6);
        int size = Math.round(28 * ctx.getResources().getDisplayMetrics().density);
        d.setSize(size, size);
        return d;
    }
}
