/*
 * Draws and drives a glass-style on/off switch. Two pieces of state work together: checked is the
 * logical value, and progress (0 to 1) is where the knob sits and how far the track colours have
 * moved toward green. Scrolls, animation frames and drags set needsCapture; the pre-draw listener
 * added while attached clears it and refreshes the backdrop bitmap at most about once every 16 ms.
 * onDraw then uses the blurred backdrop for the track and a magnified crop of it for the knob, or
 * plain gradients when there is no bitmap yet.
 */
package io.github.torratia.settingslayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

/**
 * Glass-style toggle: a pill track with a round knob, both with gloss and rim highlights.
 *
 * <p>The view behind the toggle is captured into a scratch bitmap (again after scrolls and
 * during state animation), blurred through a RenderNode for the track and drawn behind the
 * knob. Without a captured backdrop the track falls back to a gradient pill. Supports
 * touch-drag with snap on release. Pure code, no assets.
 */
final class GlassToggle extends View {

    /**
     * Called with the new state after a tap or a drag changes it, never from setChecked.
     */
    interface OnCheckedChangeListener {
        void onCheckedChanged(boolean checked);
    }

    private OnCheckedChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();
    private final RectF knobRect = new RectF();
    /**
     * Pixels per dp, read once in the constructor and used by dp() for all sizes.
     */
    private final float density;
    private ValueAnimator animator;
    private boolean checked;
    /**
     * Knob position from 0 (off) to 1 (on); during a drag it follows the finger and can differ
     * from checked until release.
     */
    private float progress;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; only then do moves change progress.
     */
    private boolean dragging;
    /**
     * Where the press went down; NaN once the finger has left its touch slop, so only a press that
     * never left it is a tap.
     */
    private float downX;

    /** Backdrop capture for the frosted lens. */
    private Bitmap backdrop;
    /**
     * Created on first use in drawBlurredBackdrop and dropped on detach together with the bitmap.
     */
    private RenderNode blurNode;
    /**
     * Starts true so the first pre-draw after attach takes a snapshot.
     */
    private boolean needsCapture = true;
    /**
     * Time of the last capture in milliseconds, used to limit captures to roughly one frame apart.
     */
    private long lastCapture;
    /**
     * Margin around the view in the backdrop bitmap; with density 3 this is 30 px on each side.
     */
    private static final int PAD_DP = 10;

    /**
     * The flag is cleared before capturing, so a capture that fails is not retried until something
     * sets the flag again.
     */
    private final ViewTreeObserver.OnPreDrawListener preDraw =
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (needsCapture && getWidth() > 0 && getHeight() > 0) {
                        long now = System.currentTimeMillis();
                        // With back-to-back requests inside 16 ms the flag stays set and the
                        // capture happens on a later pre-draw.
                        if (now - lastCapture >= 16) {
                            lastCapture = now;
                            needsCapture = false;
                            captureBackdrop();
                        }
                    }
                    // Returning true lets every frame draw, whether or not a capture ran.
                    return true;
                }
            };

    /**
     * Any scroll in the window can move the content behind the toggle, so the next pre-draw takes
     * a fresh snapshot.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener =
            new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    needsCapture = true;
                }
            };

    /**
     * Clickable and focusable are turned on so the view takes touches and key focus, and
     * setWillNotDraw(false) makes sure onDraw runs.
     */
    GlassToggle(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        setClickable(true);
        setFocusable(true);
        bitmapPaint.setFilterBitmap(true);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(dp(1));
        setWillNotDraw(false);
    }

    void setOnCheckedChangeListener(OnCheckedChangeListener l) {
        listener = l;
    }

    boolean isChecked() {
        return checked;
    }

    /**
     * Animates to the new value but does not call the listener, unlike a tap or drag; setting the
     * current value does nothing.
     */
    void setChecked(boolean value) {
        if (checked == value) {
            return;
        }
        checked = value;
        animateTo(value ? 1f : 0f);
    }

    /**
     * Reached only through performClick, which onTouchEvent calls for a tap.
     */
    private void toggleFromUser() {
        checked = !checked;
        animateTo(checked ? 1f : 0f);
        if (listener != null) {
            listener.onCheckedChanged(checked);
        }
    }

    /**
     * Starts from the current progress, so cancelling a run halfway, for example from 0.4, carries
     * on smoothly from there to the target over 240 ms.
     */
    private void animateTo(float target) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(240);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame asks for a new backdrop too, since the moving knob is redrawn over
                // the snapshot.
                progress = (Float) animation.getAnimatedValue();
                needsCapture = true;
                GlassToggle.this.invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // These listeners are paired with the removals in onDetachedFromWindow, so a detached
        // toggle takes no further snapshots.
        getViewTreeObserver().addOnPreDrawListener(preDraw);
        getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        needsCapture = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Any error while removing the listeners is swallowed so the animator is still cancelled
        // and the bitmap released.
        try {
            getViewTreeObserver().removeOnPreDrawListener(preDraw);
            getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        } catch (Throwable ignored) {
        }
        if (animator != null) {
            animator.cancel();
        }
        // Releasing the bitmap makes the next attach start again from the gradient look until a
        // new capture lands.
        backdrop = null;
        blurNode = null;
        super.onDetachedFromWindow();
    }

    /** Snapshot of the page (with slack for the blur edges) into a scratch bitmap. */
    private void captureBackdrop() {
        try {
            View root = getRootView();
            if (root == null || getWidth() <= 0 || getHeight() <= 0) {
                return;
            }
            // The bitmap is the view's size plus the pad on every side; a 168 x 96 px view at
            // density 3 gives a 228 x 156 px bitmap.
            int pad = dp(PAD_DP);
            int bitmapWidth = getWidth() + pad * 2;
            int bitmapHeight = getHeight() + pad * 2;
            // The bitmap is reused while the size stays the same and only reallocated after a
            // resize.
            if (backdrop == null || backdrop.getWidth() != bitmapWidth
                    || backdrop.getHeight() != bitmapHeight) {
                backdrop = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
                        Bitmap.Config.ARGB_8888);
            }
            Canvas bitmapCanvas = new Canvas(backdrop);
            int[] selfLocation = new int[2];
            int[] rootLocation = new int[2];
            getLocationInWindow(selfLocation);
            root.getLocationInWindow(rootLocation);
            // Shifts the root drawing so the toggle's own top-left corner lands at (pad, pad); a
            // view point (x, y) then sits at (x + pad, y + pad) in the bitmap, which both draw
            // paths rely on.
            bitmapCanvas.translate(pad - (selfLocation[0] - rootLocation[0]),
                    pad - (selfLocation[1] - rootLocation[1]));
            float savedAlpha = getAlpha();
            // Hiding the toggle while the root draws keeps it out of its own backdrop; the finally
            // block restores the alpha even if drawing throws.
            setAlpha(0f);
            try {
                bitmapCanvas.save();
                root.draw(bitmapCanvas);
                bitmapCanvas.restore();
            } finally {
                setAlpha(savedAlpha);
            }
        } catch (Throwable t) {
            XLog.w("glass backdrop capture failed: " + t);
            backdrop = null;
        }
    }

    /**
     * Asks for 56 x 32 dp; an exact spec can only shrink this, and any other mode gets the default
     * size.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = dp(56);
        int height = dp(32);
        int wMode = MeasureSpec.getMode(widthSpec);
        int hMode = MeasureSpec.getMode(heightSpec);
        setMeasuredDimension(
                wMode == MeasureSpec.EXACTLY
                        ? Math.min(width, MeasureSpec.getSize(widthSpec)) : width,
                hMode == MeasureSpec.EXACTLY
                        ? Math.min(height, MeasureSpec.getSize(heightSpec)) : height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float inset = dp(1);
        // A 1 dp inset keeps the rim stroke, which is centred on the edge, inside the view bounds.
        trackRect.set(inset, inset, w - inset, h - inset);
        float radius = trackRect.height() / 2f;
        boolean dark = UiTweaks.isDarkMode(getContext());
        int blurPad = dp(PAD_DP);

        // knob geometry: travels inside the track with the current progress
        float knobSize = h - dp(6);
        // Leaves a 3 dp gap on each side; with w = 112 and h = 64 px at density 2 the knob is 52
        // px, travel is 48 px and at progress 0.5 the knob's left edge is at 6 + 24 = 30.
        float travel = w - knobSize - dp(6);
        float knobLeft = dp(3) + travel * clamp(progress);
        float knobTop = (h - knobSize) / 2f;
        knobRect.set(knobLeft, knobTop, knobLeft + knobSize, knobTop + knobSize);

        // 1. track: frosted backdrop blur when we have it, gradient pill otherwise
        boolean useBlur = backdrop != null;
        if (useBlur) {
            drawBlurredBackdrop(canvas, trackRect, radius, dark);
        } else {
            // Fallback track colour moves from grey to green with progress; at 0.5 the red channel
            // goes from 233 to 52 and lands at 142.
            int base = blend(dark ? 0xFF39393D : 0xFFE9E9EB,
                    0xFF34C759, progress);
            paint.setShader(new LinearGradient(0, trackRect.top, 0, trackRect.bottom,
                    new int[]{lighten(base, 0.18f), base, darken(base, 0.10f)},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(trackRect, radius, radius, paint);
            paint.setShader(null);
        }

        // 2. tint overlay, top gloss and rim over the whole track
        int lensOverlay = blend(dark ? 0x33FFFFFF : 0x66FFFFFF,
                dark ? 0x5534C759 : 0x8834C759, progress);
        // The overlay, gloss and rim are drawn over either kind of track, so both looks share the
        // same tint and highlights.
        paint.setShader(null);
        paint.setColor(lensOverlay);
        canvas.drawRoundRect(trackRect, radius, radius, paint);
        paint.setShader(new LinearGradient(0, trackRect.top, 0,
                trackRect.top + h * 0.65f,
                0x55FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(trackRect, radius, radius, paint);
        paint.setShader(null);
        rimPaint.setColor(0x55FFFFFF);
        canvas.drawRoundRect(trackRect, radius, radius, rimPaint);

        // 3. knob shadow + knob
        shadowPaint.setShader(new RadialGradient(
                knobRect.centerX(), knobRect.centerY() + dp(1.5f), knobSize * 0.62f,
                new int[]{0x55000000, 0}, new float[]{0.72f, 1f}, Shader.TileMode.CLAMP));
        // The shadow is drawn 1.5 dp below centre and before the knob clip, so it can show around
        // the knob; it is solid to 72% of its radius and fades out by the edge.
        canvas.drawCircle(knobRect.centerX(), knobRect.centerY() + dp(1.5f), knobSize * 0.62f,
                shadowPaint);
        shadowPaint.setShader(null);

        // Everything up to restoreToCount is clipped to the knob circle.
        int save = canvas.save();
        canvas.clipPath(circlePath(knobRect.centerX(), knobRect.centerY(), knobSize / 2f));
        if (useBlur) {
            // Samples a square 1/1.18 of the knob's size and stretches it over the knob,
            // magnifying the backdrop by about 1.18; a 52 px knob samples about 44 px.
            float sourceSize = knobSize / 1.18f;
            Rect source = new Rect(
                    Math.round(knobRect.centerX() + blurPad - sourceSize / 2f),
                    Math.round(knobRect.centerY() + blurPad - sourceSize / 2f),
                    Math.round(knobRect.centerX() + blurPad + sourceSize / 2f),
                    Math.round(blurPad + knobRect.centerY() + sourceSize / 2f));
            Rect destination = new Rect(
                    Math.round(knobRect.left), Math.round(knobRect.top),
                    Math.round(knobRect.right), Math.round(knobRect.bottom));
            // The sampled square is clipped to the bitmap, so a knob near the edge reads only real
            // pixels, and nothing is drawn if the square falls fully outside.
            source.intersect(0, 0, backdrop.getWidth(), backdrop.getHeight());
            if (!source.isEmpty()) {
                canvas.drawBitmap(backdrop, source, destination, bitmapPaint);
            }
            // A mostly opaque white fill over the magnified backdrop lets only a trace of it show
            // through the knob.
            paint.setColor(dark ? 0xB3FFFFFF : 0xCCFFFFFF);
            canvas.drawCircle(knobRect.centerX(), knobRect.centerY(),
                    knobSize / 2f, paint);
        } else {
            paint.setShader(new RadialGradient(
                    knobRect.centerX() - knobSize * 0.22f,
                    knobRect.centerY() - knobSize * 0.28f,
                    knobSize * 0.92f,
                    new int[]{0xFFFFFFFF, 0xFFF4F6F9, 0xFFD8DDE4},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(knobRect.centerX(), knobRect.centerY(), knobSize / 2f, paint);
            paint.setShader(null);
        }
        // Shading and the offset highlight go over both knob styles, giving a darker bottom and a
        // bright spot up and to the left.
        paint.setShader(new LinearGradient(0, knobRect.top, 0, knobRect.bottom,
                0x00FFFFFF, 0x26000000, Shader.TileMode.CLAMP));
        canvas.drawCircle(knobRect.centerX(), knobRect.centerY(), knobSize / 2f, paint);
        paint.setShader(new RadialGradient(
                knobRect.centerX() - knobSize * 0.18f, knobRect.centerY() - knobSize * 0.24f,
                knobSize * 0.32f, 0xBBFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawCircle(knobRect.centerX() - knobSize * 0.18f,
                knobRect.centerY() - knobSize * 0.24f, knobSize * 0.32f, paint);
        paint.setShader(null);
        rimPaint.setColor(0x66FFFFFF);
        canvas.drawCircle(knobRect.centerX(), knobRect.centerY(), knobSize / 2f, rimPaint);
        canvas.restoreToCount(save);
    }

    /** Blurs the captured backdrop (via RenderNode) and draws it clipped to the track shape. */
    private void drawBlurredBackdrop(Canvas canvas, RectF bounds, float radius, boolean dark) {
        try {
            int width = getWidth();
            int height = getHeight();
            if (width <= 0 || height <= 0) {
                return;
            }
            // One node is reused across frames and re-recorded on each draw.
            if (blurNode == null) {
                blurNode = new RenderNode("ios_glass_blur");
            }
            blurNode.setPosition(0, 0, width, height);
            Canvas recording = blurNode.beginRecording(width, height);
            // Takes the part of the bitmap under the view, skipping the pad, and draws it at view
            // size into the node.
            Rect source = new Rect(dp(PAD_DP), dp(PAD_DP),
                    dp(PAD_DP) + width, dp(PAD_DP) + height);
            recording.drawBitmap(backdrop, source,
                    new Rect(0, 0, width, height), bitmapPaint);
            blurNode.endRecording();
            // The blur effect is only available from API 31; below that the node is drawn without
            // blur.
            if (Build.VERSION.SDK_INT >= 31) {
                blurNode.setRenderEffect(RenderEffect.createBlurEffect(
                        dp(9), dp(9), Shader.TileMode.CLAMP));
            }
            int save = canvas.save();
            // The clip gives the blurred node the pill shape of the track.
            canvas.clipPath(roundRectPath(bounds, radius));
            canvas.drawRenderNode(blurNode);
            canvas.restoreToCount(save);
        } catch (Throwable t) {
            XLog.w("glass blur failed: " + t);
        }
    }

    private Path roundRectPath(RectF bounds, float radius) {
        Path path = new Path();
        path.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        return path;
    }

    private Path circlePath(float centerX, float centerY, float radius) {
        Path path = new Path();
        path.addCircle(centerX, centerY, radius, Path.Direction.CW);
        return path;
    }

    /** Whether X lies within the touch slop of where the press went down (never once it left). */
    private boolean withinTapSlop(float x) {
        return Math.abs(x - downX) < ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                downX = event.getX();
                // Stops a scrolling parent from taking over the gesture while the knob is being
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    if (!withinTapSlop(event.getX())) {
                        downX = Float.NaN;
                    }
                    float knobSize = getHeight() - dp(6);
                    float travel = getWidth() - knobSize - dp(6);
                    if (travel > 0) {
                        // Centres the knob under the finger; with the 112 x 64 px example, x = 56
                        // gives (56 - 6 - 26) / 48 = 0.5, and anything beyond the ends is clamped.
                        progress = clamp((event.getX() - dp(3) - knobSize / 2f) / travel);
                        needsCapture = true;
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && withinTapSlop(event.getX())) {
                        performClick();
                        return true;
                    }
                    // A release at exactly 0.5 counts as off.
                    boolean next = progress > 0.5f;
                    // The listener hears only a real change of state; a drag that ends back on the
                    // same side reports nothing.
                    if (next != checked) {
                        checked = next;
                        if (listener != null) {
                            listener.onCheckedChanged(checked);
                        }
                    }
                    // Always snaps the knob to the end for the resulting state, even when the
                    // state did not change.
                    animateTo(checked ? 1f : 0f);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Toggles and notifies like a tap, for callers that click the view directly rather than
     * through the touch handling above.
     */
    @Override
    public boolean performClick() {
        toggleFromUser();
        return true;
    }

    private float clamp(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * Rounds to whole pixels, so dp(1.5f) at density 2 is 3 px.
     */
    private int dp(float v) {
        return Math.round(v * density);
    }

    /**
     * Straight per-channel interpolation, alpha included, with t clamped to 0..1 and results
     * truncated toward zero.
     */
    private static int blend(int from, int to, float t) {
        t = clampStatic(t);
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * t);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * t);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * t);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t);
        return Color.argb(a, r, g, b);
    }

    private static float clampStatic(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * Adds the same share of 255 to each colour channel, capped at 255, and keeps alpha; 0.18 adds
     * about 45, so a channel of 52 becomes 97.
     */
    private static int lighten(int color, float amount) {
        int r = Math.min(255, (int) (Color.red(color) + 255 * amount));
        int g = Math.min(255, (int) (Color.green(color) + 255 * amount));
        int b = Math.min(255, (int) (Color.blue(color) + 255 * amount));
        return Color.argb(Color.alpha(color), r, g, b);
    }

    /**
     * Takes the same share of 255 from each colour channel, floored at 0, and keeps alpha; 0.10
     * removes about 25.
     */
    private static int darken(int color, float amount) {
        int r = Math.max(0, (int) (Color.red(color) - 255 * amount));
        int g = Math.max(0, (int) (Color.green(color) - 255 * amount));
        int b = Math.max(0, (int) (Color.blue(color) - 255 * amount));
        return Color.argb(Color.alpha(color), r, g, b);
    }
}
