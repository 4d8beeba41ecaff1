/*
 * Decorates rows of the Settings header list right after the adapter binds them. A row with a
 * native one- or two-digit count, or the update row with a fixed "1", gets a tagged round red
 * badge in its widget frame, and the frame's other children are hidden. A FrameState per frame,
 * kept in a weak-keyed map, holds the frame's original gravity and padding, the views it hid, and
 * a pre-draw guard. The guard re-hides views the adapter shows again, swaps in the badge once a
 * count appears, and nudges the title. Because views are recycled, clearBadge undoes all of this
 * when a row is rebound to a header without a count; two header kinds and the focus tile also get
 * replacement icons.
 */
package io.github.torratia.settingslayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the iOS-style red pill count for preference header rows and
 * replaces the AirPods / iCloud icons with card drawables.
 */
final class HeaderOverlay {
    /**
     * Marks the injected badge so findViewWithTag can find, reuse or remove it, and so nativeCount
     * never mistakes it for the native count.
     */
    private static final String BADGE_TAG = "ios_update_badge";
    private static final String CHEVRON_TAG = "ios_badge_chevron";
    /**
     * Tag key of a widget frame's state: kept on the frame itself, so state follows a recycled row
     * across rebinds and goes with the frame once nothing else holds it (the state holds the
     * frame's row and guard, so a static map of frames to states kept every one alive).
     */
    private static final int STATE = R.id.badge_state;
    /**
     * Set only after both classes resolve, so a missing class allows a later retry, but a hook
     * that throws is never attempted again.
     */
    private static boolean hooked;

    private HeaderOverlay() {
    }

    static void install(ClassLoader loader) {
        if (hooked) {
            return;
        }
        Class<?> holderClass = XposedHelpers.findClassIfExists(
                "com.android.settings.MiuiSettings$HeaderViewHolder", loader);
        Class<?> adapterClass = XposedHelpers.findClassIfExists(
                "com.android.settings.MiuiSettings$HeaderAdapter", loader);
        if (holderClass == null || adapterClass == null) {
            XLog.e("HeaderOverlay: adapter / view holder not found", null);
            return;
        }
        hooked = true;
        try {
            XposedHelpers.findAndHookMethod(adapterClass, "onBindViewHolder",
                    holderClass, int.class, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        // Runs after the native bind so these changes overwrite whatever the
                        // adapter just set; args[1] is the adapter position, unboxed from Integer.
                        decorate(param.thisObject, param.args[0], (Integer) param.args[1]);
                    } catch (Throwable t) {
                        XLog.e("header overlay", t);
                    }
                }
            });
            XLog.i("hooked HeaderAdapter.onBindViewHolder (badge / airpods icon)");
            // Reached only when the bind hook installed; its own failure is caught inside and does
            // not undo the badge hook.
            installFocusIcon(loader, adapterClass, holderClass);
        } catch (Throwable t) {
            XLog.e("header overlay hook failed", t);
        }
    }

    /** Replaces the DND tile icon after the adapter's native setIcon. */
    private static void installFocusIcon(ClassLoader loader,
            Class<?> adapterClass, Class<?> holderClass) {
        try {
            Class<?> headerClass = XposedHelpers.findClass(
                    "com.android.settingslib.miuisettings.preference.PreferenceActivity"
                            + "$Header", loader);
            // Hooked after the native setIcon so the replacement drawable is the last one set on
            // the view.
            XposedHelpers.findAndHookMethod(adapterClass, "setIcon",
                    holderClass, headerClass, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    if (!HeaderData.isMarked(param.args[1], "focus")) {
                        return;
                    }
                    // The holder's icon field; any value that is not an ImageView leaves the
                    // native icon untouched.
                    Object icon = HeaderData.field(param.args[0], "icon");
                    if (!(icon instanceof ImageView)) {
                        return;
                    }
                    ImageView image = (ImageView) icon;
                    image.setImageDrawable(SettingsTileIcon.forDnd(image.getContext()));
                    image.setVisibility(View.VISIBLE);
                }
            });
            XLog.i("hooked native setIcon for DND tile");
        } catch (Throwable t) {
            // Only a warning: the tile keeps its stock icon and the badge hook stays in place.
            XLog.w("DND tile hook not available; using firmware icon");
        }
    }

    private static void decorate(Object adapter, Object holder, int position) {
        // The adapter's header list is read reflectively; the position is then checked against its
        // size, so a stale or out-of-range position does nothing.
        Object list = HeaderData.field(adapter, "mHeaders");
        if (!(list instanceof List)) {
            return;
        }
        List<?> headers = (List<?>) list;
        if (position < 0 || position >= headers.size()) {
            return;
        }
        Object header = headers.get(position);
        View item = (View) HeaderData.field(holder, "itemView");
        if (header == null || item == null) {
            return;
        }
        Context context = item.getContext();
        UiTweaks.tweakHeaderRow(header, item);

        // The account tile is handled by AccountCard.
        if (AccountCard.isAccountTile(context, header)) {
            // Returns early, so the account tile gets none of the badge, guard or icon handling
            // below.
            AccountCard.bind(adapter, holder);
            return;
        }

        ViewGroup frame = item.findViewById(android.R.id.widget_frame);
        if (frame != null) {
            // The update row always shows "1" whatever its native text. synthetic stops the guard
            // from looking for a native count, and wantTitleShift lets the guard move this row's
            // title.
            if (HeaderData.isUpdateHeader(header)) {
                // Force the pill on for the update row and keep it alive with a guard.
                showBadge(frame, context, "1");
                FrameState s = ensureGuard(frame, item, context);
                s.synthetic = true;
                s.wantTitleShift = true;
            } else {
                // Passing the frame's existing state lets a count we already hid (now GONE) still
                // be found on rebind.
                FrameState old = (FrameState) frame.getTag(STATE);
                TextView count = nativeCount(frame, old);
                if (count != null) {
                    // A view recycled from the update row first drops its forced badge, guard
                    // flags and title shift.
                    if (old != null && old.synthetic) {
                        clearBadge(item, frame);
                    }
                    showBadge(frame, context, text(count));
                    // ensureGuard returns the state, so ensureChevron can record the native arrow
                    // there for the guard to keep hidden.
                    ensureChevron(item, frame, context, ensureGuard(frame, item, context));
                } else if (HeaderData.isGeneralHeader(header)) {
                    // No count yet: reset what a recycled view carries, then the guard swaps in
                    // the pill once one appears.
                    clearBadge(item, frame);
                    ensureGuard(frame, item, context);
                } else {
                    // Any other row is reset, because this recycled view may still carry a badge,
                    // hidden children or a shifted title from an earlier header.
                    clearBadge(item, frame);
                }
            }
        }

        // Icon swaps run whether or not the row has a widget frame.
        if (HeaderData.isAirpodsHeader(header)) {
            applyIcon(item, "headset");
        } else if (HeaderData.isICloudHeader(header)) {
            applyIcon(item, "cloud");
        }
    }

    private static void applyIcon(View item, String icon) {
        View iconView = item.findViewById(android.R.id.icon);
        if (iconView instanceof ImageView) {
            Drawable generated = HeaderData.cardDrawable(item.getContext(), icon);
            // A null drawable from HeaderData leaves the native icon as it is.
            if (generated != null) {
                ((ImageView) iconView).setImageDrawable(generated);
                iconView.setVisibility(View.VISIBLE);
            }
        }
    }

    private static String text(TextView count) {
        CharSequence value = count.getText();
        String s = value == null ? "" : value.toString().trim();
        // Blank text still yields a pill: "" or "  " gives "1", while " 3 " gives "3".
        return s.length() == 0 ? "1" : s;
    }

    /**
     * Finds the native unread-count TextView (one or two digits) inside the widget
     * frame, skipping our own badge and the native arrow; views we hid still count.
     */
    private static TextView nativeCount(ViewGroup frame, FrameState state) {
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (BADGE_TAG.equals(child.getTag())
                    || (state != null && child == state.nativeArrow)) {
                continue;
            }
            if (!(child instanceof TextView)) {
                continue;
            }
            // Views we set to GONE are in state.hidden, so they still qualify; other non-visible
            // children are skipped.
            boolean hiddenByUs = state != null && state.hidden.contains(child);
            if (child.getVisibility() != View.VISIBLE && !hiddenByUs) {
                continue;
            }
            TextView count = (TextView) child;
            CharSequence value = count.getText();
            if (value == null) {
                continue;
            }
            String s = value.toString().trim();
            // Only one or two characters pass, all digits: "7" and "12" match, while "123" or "1a"
            // do not.
            if (s.length() == 0 || s.length() > 2) {
                continue;
            }
            boolean digits = true;
            for (int c = 0; c < s.length(); c++) {
                if (!Character.isDigit(s.charAt(c))) {
                    digits = false;
                    break;
                }
            }
            if (digits) {
                return count;
            }
        }
        return null;
    }

    /** Per-frame state, capturing the original gravity and padding on first use. */
    private static FrameState state(final ViewGroup frame) {
        // Originals are captured on first use, before showBadge clears padding and changes
        // gravity, so clearBadge can put them back; later calls return the same object.
        FrameState s = (FrameState) frame.getTag(STATE);
        if (s == null) {
            s = new FrameState();
            // Frames that are not LinearLayouts record 0, and clearBadge restores gravity only for
            // LinearLayouts.
            s.gravity = frame instanceof LinearLayout ? ((LinearLayout) frame).getGravity() : 0;
            s.padLeft = frame.getPaddingLeft();
            s.padTop = frame.getPaddingTop();
            s.padRight = frame.getPaddingRight();
            s.padBottom = frame.getPaddingBottom();
            frame.setTag(STATE, s);
        }
        return s;
    }

    private static void showBadge(final ViewGroup frame, final Context context, String text) {
        final FrameState state = state(frame);

        // Center the frame's content and drop its padding and minimum width.
        if (frame instanceof LinearLayout) {
            ((LinearLayout) frame).setGravity(Gravity.CENTER_VERTICAL);
        }
        frame.setPadding(0, 0, 0, 0);
        frame.setVisibility(View.VISIBLE);
        frame.setMinimumWidth(0);

        // An existing badge gets only new text, so repeated binds never stack a second badge in
        // the frame.
        View existingView = frame.findViewWithTag(BADGE_TAG);
        if (existingView instanceof TextView) {
            ((TextView) existingView).setText(text);
        } else {
            frame.addView(createBadge(context, text), badgeParams(frame, context));
        }
        // The badge is looked up again by tag because it may have just been added, and hideOthers
        // must skip exactly that view.
        hideOthers(frame, frame.findViewWithTag(BADGE_TAG), state);
    }

    private static FrameState ensureGuard(final ViewGroup frame, final View item,
            final Context context) {
        final FrameState state = state(frame);
        // itemView and context are refreshed on every call because the holder may be rebound;
        // shiftTitle reads state.itemView.
        state.itemView = item;
        state.context = context;
        // Only one pre-draw listener per frame; later calls just update the fields above.
        if (state.guard != null) {
            return state;
        }
        ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                try {
                    // With no badge yet and a row that is not synthetic, the guard polls for a
                    // native count on each draw. It posts the swap, so the view changes run after
                    // this pre-draw pass instead of inside it.
                    if (!state.synthetic && frame.findViewWithTag(BADGE_TAG) == null) {
                        TextView count = nativeCount(frame, state);
                        if (count == null) {
                            return true;
                        }
                        final String num = text(count);
                        frame.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    showBadge(frame, context, num);
                                    ensureChevron(item, frame, context, state);
                                } catch (Throwable t) {
                                    XLog.w("badge swap: " + t);
                                }
                            }
                        });
                        // Every path returns true, so the guard never cancels a draw.
                        return true;
                    }
                    View badge = frame.findViewWithTag(BADGE_TAG);
                    if (badge == null) {
                        return true;
                    }
                    // The adapter may show the native arrow again on rebind; the guard hides it on
                    // every pass while a badge is present.
                    if (state.nativeArrow != null
                            && state.nativeArrow.getVisibility() != View.GONE) {
                        state.nativeArrow.setVisibility(View.GONE);
                    }
                    hideOthers(frame, badge, state);
                    // Shift the title on each pass, a bounded number of times.
                    if (state.wantTitleShift && state.titleTries < 6) {
                        shiftTitle(state);
                    }
                } catch (Throwable t) {
                    XLog.w("badge guard: " + t);
                }
                return true;
            }
        };
        try {
            frame.getViewTreeObserver().addOnPreDrawListener(listener);
            // The guard is recorded only after registration succeeds, so a failed install is tried
            // again on the next ensureGuard call.
            state.guard = listener;
        } catch (Throwable t) {
            XLog.w("badge guard install failed: " + t);
        }
        return state;
    }

    private static void hideOthers(ViewGroup frame, View badge, FrameState state) {
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            // Children already GONE are not recorded, so clearBadge won't reveal views that were
            // hidden before we touched the frame; contains() keeps each view listed once.
            if (child != badge && child.getVisibility() != View.GONE) {
                if (!state.hidden.contains(child)) {
                    state.hidden.add(child);
                }
                child.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Translates the title's container so the title starts 16dp from the row's
     * left edge; stops once it is within a pixel.
     */
    private static void shiftTitle(FrameState state) {
        View item = state.itemView;
        // Before layout the width is 0; returning here does not use up one of the six tries.
        if (item == null || item.getWidth() <= 0) {
            return;
        }
        View title = item.findViewById(android.R.id.title);
        if (title == null || !(title.getParent() instanceof View)) {
            return;
        }
        View container = (View) title.getParent();
        if (container == item || title.getWidth() <= 0) {
            return;
        }
        state.titleTries++;

        final int target = dp(item.getContext(), 16f);
        // The title's left edge is taken as container left plus title left plus the current
        // translation. Example at density 2: target 32, container left 40, title left 20,
        // translation 0 gives shift -28; the next pass computes 40 + 20 - 28 = 32, so shift is 0
        // and the loop stops.
        int shift = target - (container.getLeft() + title.getLeft()
                + Math.round(container.getTranslationX()));
        if (Math.abs(shift) <= 1) {
            // Already at 16: stop the loop.
            state.titleTries = 6;
            return;
        }
        // The shift is added to the current translation, so repeated passes converge instead of
        // overshooting.
        container.setTranslationX(container.getTranslationX() + shift);
        // Remembered so clearBadge can reset the translation to 0 when the row is reused.
        state.titleContainer = container;
    }

    /**
     * Hides the native arrow_right and adds a chevron after the widget frame,
     * reusing the native arrow's drawable and tint when available.
     */
    private static void ensureChevron(View item, ViewGroup frame, Context context,
            FrameState state) {
        ColorStateList tint = null;
        Drawable nativeArrow = null;
        try {
            // The id is resolved by name at runtime; getIdentifier returns 0 when the package has
            // no such id, and then no arrow is looked up.
            int id = item.getResources().getIdentifier("arrow_right", "id", "com.android.settings");
            View arrow = id == 0 ? null : item.findViewById(id);
            if (arrow != null) {
                state.nativeArrow = arrow;
                if (arrow instanceof ImageView) {
                    Drawable d = ((ImageView) arrow).getDrawable();
                    if (d != null && d.getConstantState() != null) {
                        // A new drawable from the constant state, mutated, so tinting the chevron
                        // does not change the native arrow's drawable.
                        nativeArrow = d.getConstantState().newDrawable(context.getResources()).mutate();
                    }
                    tint = ((ImageView) arrow).getImageTintList();
                }
                // The arrow is hidden on every call, even when a chevron already exists, because
                // this runs before the tag check below.
                if (arrow.getVisibility() != View.GONE) {
                    arrow.setVisibility(View.GONE);
                }
            }
        } catch (Throwable t) {
            XLog.w("badge row arrow: " + t);
        }

        // One chevron per row: the tag search covers the whole item.
        if (item.findViewWithTag(CHEVRON_TAG) != null) {
            return;
        }
        ViewGroup parent = frame.getParent() instanceof ViewGroup
                ? (ViewGroup) frame.getParent() : null;
        // The chevron uses LinearLayout params, so it is added only when the frame's parent is a
        // LinearLayout.
        if (!(parent instanceof LinearLayout)) {
            return;
        }
        ImageView chevron = new ImageView(context);
        chevron.setTag(CHEVRON_TAG);
        chevron.setImageDrawable(nativeArrow != null ? nativeArrow : chevronDrawable(context));
        if (tint != null) {
            chevron.setImageTintList(tint);
        }
        chevron.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(context, 8.6f),
                dp(context, 13.8f));
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMarginStart(dp(context, 14.8f));
        // Index + 1 places the chevron directly after the widget frame in the row.
        parent.addView(chevron, parent.indexOfChild(frame) + 1, params);
        XLog.i("badge row: chevron from settings (native=" + (nativeArrow != null) + ")");
    }

    private static void clearBadge(View item, ViewGroup frame) {
        View badge = frame.findViewWithTag(BADGE_TAG);
        if (badge != null) {
            frame.removeView(badge);
        }
        View chevron = item.findViewWithTag(CHEVRON_TAG);
        if (chevron != null && chevron.getParent() instanceof ViewGroup) {
            ((ViewGroup) chevron.getParent()).removeView(chevron);
        }

        FrameState state = (FrameState) frame.getTag(STATE);
        frame.setTag(STATE, null);
        // The tag is null for a frame we never decorated; the badge and chevron removal above
        // still ran.
        if (state == null) {
            // Untouched frame: leave it alone.
            return;
        }

        // Detach the guard and put everything back.
        if (state.titleContainer != null) {
            state.titleContainer.setTranslationX(0f);
            state.titleContainer = null;
        }
        if (state.guard != null) {
            try {
                frame.getViewTreeObserver().removeOnPreDrawListener(state.guard);
            } catch (Throwable t) {
                XLog.w("badge guard remove failed: " + t);
            }
            state.guard = null;
        }
        for (int i = 0; i < state.hidden.size(); i++) {
            View hiddenView = state.hidden.get(i);
            CharSequence value = hiddenView instanceof TextView ? ((TextView) hiddenView).getText() : null;
            // Restored visibility is derived, not saved: a TextView with non-blank text becomes
            // VISIBLE, and anything else, including non-TextViews, stays GONE.
            hiddenView.setVisibility(value != null && value.toString().trim().length() > 0
                    ? View.VISIBLE : View.GONE);
        }
        state.hidden.clear();
        if (frame instanceof LinearLayout) {
            ((LinearLayout) frame).setGravity(state.gravity);
        }
        frame.setPadding(state.padLeft, state.padTop, state.padRight, state.padBottom);
    }

    /** Per-frame state (see {@link #state}). */
    private static final class FrameState {
        /**
         * Views this class set to GONE, listed so the guard keeps them hidden and clearBadge can
         * restore them.
         */
        final ArrayList<View> hidden = new ArrayList<>();
        ViewTreeObserver.OnPreDrawListener guard;
        View titleContainer;
        boolean wantTitleShift;
        int titleTries;
        /**
         * True for the update row, whose "1" is forced rather than copied from a native count.
         */
        boolean synthetic;
        View nativeArrow;
        View itemView;
        Context context;
        int gravity;
        int padLeft;
        int padTop;
        int padRight;
        int padBottom;
    }

    private static TextView createBadge(Context context, String text) {
        TextView badge = new TextView(context);
        badge.setTag(BADGE_TAG);
        badge.setText(text);
        badge.setTextColor(0xFFFFFFFF);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setIncludeFontPadding(false);

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        // The oval background in badgeParams' 24dp square gives a circle.
        background.setColor(0xFFFF3B30);
        badge.setBackground(background);
        return badge;
    }

    private static ViewGroup.LayoutParams badgeParams(ViewGroup parent, Context context) {
        // Example at density 3: a 72 px square badge with a 24 px end margin; params match the
        // frame's layout type, with FrameLayout params as the fallback.
        int size = dp(context, 24f);
        int margin = dp(context, 8f);
        if (parent instanceof LinearLayout) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            params.setMarginEnd(margin);
            return params;
        }
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            params.setMarginEnd(margin);
            return params;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        params.setMarginEnd(margin);
        return params;
    }

    /** Fallback next-screen chevron, themed by dark mode. */
    private static Drawable chevronDrawable(Context context) {
        // The stroke colour follows dark mode, so this chevron suits either theme when no native
        // arrow drawable was found.
        int color = UiTweaks.isDarkMode(context) ? 0xFF8E8E93 : 0xFFC4C4C6;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(context, 1.8f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        // Points run (cx - arm, cy - 1.25 arm) to (cx + 0.6 arm, cy) to (cx - arm, cy + 1.25 arm),
        // a right-pointing chevron centred in the bounds; at density 2, arm is round(6.8) = 7 px,
        // so it stands 17.5 px tall.
        final float arm = dp(context, 3.4f);
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                Path path = new Path();
                path.moveTo(cx - arm, cy - arm * 1.25f);
                path.lineTo(cx + arm * 0.6f, cy);
                path.lineTo(cx - arm, cy + arm * 1.25f);
                canvas.drawPath(path, paint);
            }

            @Override
            public void setAlpha(int alpha) {
                paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                paint.setColorFilter(colorFilter);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    private static int dp(Context context, float value) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Rounds to whole pixels: 8.6dp at density 2.75 is 23.65, which gives 24.
        return Math.round(value * metrics.density);
    }
}
