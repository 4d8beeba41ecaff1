/*
 * The search bar's glyphs as plain placeholders, one solid shape each in the ink colour: a round
 * dot for search and an upright capsule for the microphone.
 */
package io.github.torratia.settingslayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

final class SearchGlyph extends View {
    private final boolean mic;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    SearchGlyph(Context context, boolean mic, int ink) {
        super(context);
        this.mic = mic;
        paint.setColor(ink);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        if (mic) {
            canvas.drawRoundRect(w * 0.3f, h * 0.1f, w * 0.7f, h * 0.9f, w * 0.2f, w * 0.2f, paint);
        } else {
            canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) * 0.4f, paint);
        }
    }
}
