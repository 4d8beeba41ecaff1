/*
 * The docked search bar's backdrop as a plain placeholder: one rounded pill filling the view,
 * light or dark with the night mode, behind the list that scrolls under the bar.
 */
package io.github.torratia.settingslayout;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

final class HyperTweakBackdrop extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    HyperTweakBackdrop(Activity activity, View list) {
        super(activity);
        paint.setColor(UiTweaks.isDarkMode(activity) ? 0xF22C2C2E : 0xF2FFFFFF);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        canvas.drawRoundRect(0, 0, getWidth(), h, h / 2f, h / 2f, paint);
    }
}
