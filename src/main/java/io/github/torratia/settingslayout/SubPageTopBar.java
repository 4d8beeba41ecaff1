/*
 * Restyles the Settings app's sub-page action bar using Xposed hooks on the activity bases'
 * onResume and onDestroy. Each resume passes the activity to watch. Watch schedules refresh passes
 * at once, on later frames and after fixed delays, because the bar and list may not be laid out
 * yet. Each refresh finds the bar by the action_bar_container id and switches its overlay layout
 * into overlay mode. It then pads or lifts the scrolling list so content starts under the bar, and
 * applies a translucent colour, a blur and a divider that depends on scrolling. Weak-keyed maps
 * and sets remember per-view work, so repeated refreshes only redo what has been undone.
 */
package io.github.torratia.settingslayout;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.ScrollView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class SubPageTopBar {

    /**
     * Class name passed to UiTweaks.callStatic for the blur calls, resolved through the bar
     * context's class loader.
     */
    private static final String BLUR = "miuix.core.util.MiuiBlurUtils";

    /**
     * The ColorDrawable this class installed on each bar. Reusing it means later passes only
     * recolour it, and an identity comparison shows when the bar's background was replaced.
     */
    private static final Map<View, ColorDrawable> BAR_BG = new WeakHashMap<>();
    /**
     * Bars whose background swap has already been logged, so the re-apply message appears once per
     * bar.
     */
    private static final Set<View> LOGGED_BG_SWAP = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    /**
     * Last blur radius in pixels sent for each bar; an equal radius skips the blur calls.
     */
    private static final Map<View, Integer> APPLIED_BLUR = new WeakHashMap<>();

    private SubPageTopBar() {
    }

    /**
     * Hooks each of the two base classes that exists in the given loader; either may be absent.
     * Any failure is logged rather than thrown, so the host process keeps running.
     */
    static void install(final ClassLoader classLoader) {
        try {
            String[] bases = {
                    "com.android.settings.SettingsActivity",
                    "com.android.settings.core.SettingsBaseActivity",
            };
            // Counts classes found, not hooks confirmed, to tell whether any base was present.
            int hooked = 0;
            for (String name : bases) {
                Class<?> clazz = XposedHelpers.findClassIfExists(name, classLoader);
                if (clazz == null) {
                    continue;
                }
                hooked++;
                XposedBridge.hookAllMethods(clazz, "onResume", new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        if (param.thisObject instanceof Activity) {
                            watch((Activity) param.thisObject);
                        }
                    }
                });
                // Removes the destroyed activity from WATCHING at once instead of waiting for its
                // weak key to be collected.
                XposedBridge.hookAllMethods(clazz, "onDestroy", new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        if (param.thisObject instanceof Activity) {
                            WATCHING.remove(param.thisObject);
                        }
                    }
                });
            }
            if (hooked == 0) {
                XLog.w("no settings activity base found, sub-page top bar stays native");
                return;
            }
            XLog.i("hooked sub-page activity bases: " + hooked);
        } catch (Throwable t) {
            XLog.e("sub-page top bar hook failed", t);
        }
    }

    /**
     * Activities already seen by watch; decides between the posted first-time refresh and an
     * immediate one.
     */
    private static final Set<Activity> WATCHING = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * Scrolling views that already carry the listeners from attachScrollWatcher, so each view gets
     * them only once.
     */
    private static final Set<View> SCROLL_WATCHED = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    /**
     * Activity class names already reported by logMissing; keyed by name, so each class logs once
     * per process.
     */
    private static final Set<String> LOGGED_MISSING = new HashSet<>();
    /**
     * Activity class names whose tree logTreeOnce has already written.
     */
    private static final Set<String> LOGGED_TREE = new HashSet<>();

    /**
     * Called after every onResume; skips finishing activities and those without a window or decor
     * view.
     */
    private static void watch(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (activity.getWindow() == null) {
            return;
        }
        final View decor = activity.getWindow().getDecorView();
        if (decor == null) {
            return;
        }
        if (WATCHING.add(activity)) {
            // First sight of this activity: refresh once laid out, then again on the next frame.
            decor.post(new Runnable() {
                @Override
                public void run() {
                    refresh(activity);
                    decor.post(new Runnable() {
                        @Override
                        public void run() {
                            refresh(activity);
                        }
                    });
                    // These delays count from the first posted run, not from the resume.
                    scheduleLateRefreshes(activity, decor);
                }
            });
        } else {
            // On later resumes the views already exist, so refresh runs at once and the delayed
            // passes catch later layout changes.
            refresh(activity);
            scheduleLateRefreshes(activity, decor);
        }
    }

    private static void scheduleLateRefreshes(final Activity activity, View decor) {
        // Delays are in milliseconds from posting. Each pass re-checks the activity, because it
        // may be finished or destroyed by then.
        long[] delays = {700, 1600, 3200};
        for (long delay : delays) {
            decor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        refresh(activity);
                    }
                }
            }, delay);
        }
    }

    /**
     * One full styling pass, and the order matters. The bar must exist first, and list clips are
     * cleared before anything is measured. Padding follows the overlay switch because it depends
     * on the resulting mode. The divider reads the overlap those steps produce. Any throwable is
     * logged, so one failing pass leaves the scheduled later passes intact.
     */
    static void refresh(Activity activity) {
        try {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            View decor = activity.getWindow().getDecorView();
            View bar = appBarOf(activity, decor);
            if (bar == null) {
                logMissing(activity, decor);
                return;
            }
            logTreeOnce(activity, decor);
            clearListClip(decor);
            int overlay = ensureOverlay(bar);
            // OVERLAY_SWITCHED means overlay mode was just switched on here, so the list is padded
            // by the full bar height. OVERLAY_ON means the layout was already in overlay mode, so
            // padding uses the measured overlap. OVERLAY_NONE leaves the list alone.
            if (overlay == OVERLAY_SWITCHED) {
                padListUnderBar(bar, decor, true);
            } else if (overlay == OVERLAY_ON) {
                padListUnderBar(bar, decor, false);
            }
            applyDivider(activity, decor);
            applyBarStyle(activity, bar);
            attachScrollWatcher(activity, decor);
        } catch (Throwable t) {
            XLog.w("sub-page top bar refresh failed: " + t);
        }
    }

    private static void applyBarStyle(Activity activity, View bar) {
        if (bar == null) {
            return;
        }
        Context ctx = bar.getContext();
        // topbar_alpha is a percentage, applied over a light or dark base colour
        int percent = Math.max(0, Math.min(100, Prefs.getInt(ctx, "topbar_alpha", 2)));
        // Example: 2 percent gives round(5.1) = 5, so light mode yields 0x05F2F2F7 and dark mode
        // 0x05000000.
        int alpha = Math.round(percent * 255f / 100f);
        int color = (UiTweaks.isDarkMode(ctx) ? 0x000000 : 0xF2F2F7) | (alpha << 24);

        // The first pass installs a new drawable; later passes recolour it in place and put it
        // back if the bar's background was replaced.
        ColorDrawable drawable = BAR_BG.get(bar);
        if (drawable == null) {
            drawable = new ColorDrawable(color);
            BAR_BG.put(bar, drawable);
            bar.setBackground(drawable);
        } else {
            if (drawable.getColor() != color) {
                drawable.setColor(color);
            }
            if (bar.getBackground() != drawable) {
                Drawable previous = bar.getBackground();
                bar.setBackground(drawable);
                if (LOGGED_BG_SWAP.add(bar)) {
                    XLog.i("sub-page bar background re-applied (was "
                            + (previous == null ? "null" : previous.getClass().getSimpleName()) + ")");
                }
            }
        }

        float density = ctx.getResources().getDisplayMetrics().density;
        // The preference is treated as dp, clamped at zero and converted to pixels; for example 20
        // at density 2.75 gives 55.
        int radius = Math.max(0, Math.round(Math.max(0, Prefs.topBarBlurRadius(ctx)) * density));
        Integer applied = APPLIED_BLUR.get(bar);
        if (applied != null && applied == radius) {
            return;
        }
        APPLIED_BLUR.put(bar, radius);
        ClassLoader cl = ctx.getClassLoader();
        // A positive radius enables blur and sets its size; zero clears any blur set earlier.
        if (radius > 0) {
            UiTweaks.callStatic(cl, BLUR, "setBackgroundBlur", bar, radius);
            UiTweaks.callStatic(cl, BLUR, "setBackgroundBlurRadius", bar, radius);
        } else {
            UiTweaks.callStatic(cl, BLUR, "clearBackgroundBlur", bar);
        }
    }

    /**
     * Cheap check run before every frame: puts this class's drawable back if the bar's background
     * was replaced, and does nothing for bars never styled.
     */
    private static void ensureBarBackground(View bar) {
        ColorDrawable drawable = bar == null ? null : BAR_BG.get(bar);
        if (drawable != null && bar.getBackground() != drawable) {
            bar.setBackground(drawable);
        }
    }

    /**
     * Shows the divider only when three things hold: the list is scrolled away from its top, some
     * list content sits under the bar, and the divider preference is on. Otherwise the divider is
     * hidden. Nothing happens until the bar has a height.
     */
    private static void applyDivider(Activity activity, View decor) {
        try {
            View bar = appBarOf(activity, decor);
            if (bar == null || bar.getHeight() <= 0) {
                return;
            }
            Context ctx = bar.getContext();
            boolean dark = UiTweaks.isDarkMode(ctx);
            View scroller = findScrollable(decor);
            // canScrollVertically(-1) is true when content exists above the current position,
            // meaning the list is not at its top.
            boolean scrolled = scroller != null && scroller.canScrollVertically(-1);
            boolean visible = overlapUnderBar(bar, scroller) > 0;
            int color = dark ? 0x4DAAAAAA : 0x1F000000;
            UiTweaks.applyDivider(bar, color, scrolled && visible && Prefs.topBarDivider(ctx));
        } catch (Throwable t) {
            XLog.w("sub-page divider failed: " + t);
        }
    }

    /**
     * Overlay layouts this class has already tried to switch into overlay mode.
     */
    private static final Map<View, Boolean> OVERLAY_TRIED = new WeakHashMap<>();

    /**
     * Results of ensureOverlay as read by refresh: none, already in overlay mode, or switched on
     * by this call.
     */
    private static final int OVERLAY_NONE = 0;
    private static final int OVERLAY_ON = 1;
    private static final int OVERLAY_SWITCHED = 2;

    /**
     * Acts only when the bar's direct parent is a class named ending in ActionBarOverlayLayout;
     * the mode is read and set through UiTweaks.call.
     */
    private static int ensureOverlay(View bar) {
        try {
            ViewParent parent = bar == null ? null : bar.getParent();
            if (!(parent instanceof View)) {
                return OVERLAY_NONE;
            }
            View layout = (View) parent;
            if (!layout.getClass().getName().endsWith("ActionBarOverlayLayout")) {
                return OVERLAY_NONE;
            }
            Object result = UiTweaks.call(layout, "isInOverlayMode");
            if (Boolean.TRUE.equals(result)) {
                return OVERLAY_ON;
            }
            // Switch overlay mode on only once per layout
            if (OVERLAY_TRIED.put(layout, Boolean.TRUE) != null) {
                // A layout tried before but not in overlay mode now is left as it is and reported
                // as none.
                return OVERLAY_NONE;
            }
            UiTweaks.call(layout, "setOverlayMode", Boolean.TRUE);
            // Relayout so the content area extends under the bar in the new mode.
            layout.requestLayout();
            XLog.i("sub-page action bar overlay mode on");
            return OVERLAY_SWITCHED;
        } catch (Throwable t) {
            XLog.w("sub-page overlay mode failed: " + t);
            return OVERLAY_NONE;
        }
    }

    /**
     * Top padding this class applied to each padded view. Its presence marks the view as handled,
     * and its value restores padding that was later reset.
     */
    private static final Map<View, Integer> LIST_PADDING = new WeakHashMap<>();
    /**
     * Lists whose wrapper was pulled up under the bar; the pre-draw listener keeps their
     * ancestors' clipping off.
     */
    private static final Set<View> LIFTED_LISTS = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    /**
     * Resolved resource id, cached after the first non-zero lookup.
     */
    private static int sVersionCardId;

    /**
     * Adds top padding so the first item starts below the bar, while scrolling content can still
     * pass under it.
     */
    private static void padListUnderBar(View bar, View decor, boolean justSwitched) {
        View scroller = findScrollable(decor);
        if (scroller == null || scroller.getHeight() <= 0) {
            return;
        }
        // For a ScrollView the padding goes on its single child. The ScrollView itself must then
        // stop clipping to padding so the child is drawn in the padded area.
        boolean nativeScroll = isScrollView(scroller);
        View target = scroller;
        if (nativeScroll && scroller instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) scroller;
            group.setClipToPadding(false);
            if (group.getChildCount() > 0) {
                target = group.getChildAt(0);
            }
        }
        if (target instanceof ViewGroup) {
            ((ViewGroup) target).setClipToPadding(false);
        }
        // Already padded, so only repair what changed: lift the wrapper again if the list no
        // longer reaches under the bar, and restore the saved value if the padding was reset. The
        // first pass may pad before the bar has settled at its compact height, so the saved value
        // follows the bar's overlap.
        if (LIST_PADDING.containsKey(target)) {
            Integer saved = LIST_PADDING.get(target);
            int overlap = overlapUnderBar(bar, scroller);
            if (overlap > 0 && saved != null && overlap != saved) {
                saved = overlap;
                LIST_PADDING.put(target, saved);
            }
            boolean paddingKept = saved != null && target.getPaddingTop() == saved;
            boolean liftKept = overlap > 0;
            if (paddingKept && liftKept) {
                return;
            }
            if (!liftKept) {
                liftWrapperUnderBar(bar, scroller);
            }
            if (!paddingKept && saved != null) {
                target.setPadding(target.getPaddingLeft(), saved, target.getPaddingRight(),
                        target.getPaddingBottom());
                XLog.i("sub-page list padding restored to " + saved + "px");
            }
            return;
        }
        // In switched mode the offset is the full bar height; otherwise it is how far the bar's
        // bottom reaches past the list's top. Example: bar at y 80 with height 150 and list at y
        // 100 gives 130.
        int offset = justSwitched ? bar.getHeight() : overlapUnderBar(bar, scroller);
        // No overlap means the list starts right under the bar, so its wrapper is pulled up and
        // the lift amount becomes the padding.
        if (offset <= 0) {
            offset = liftWrapperUnderBar(bar, scroller);
        }
        if (offset <= 0) {
            return;
        }
        target.setPadding(target.getPaddingLeft(), offset, target.getPaddingRight(), target.getPaddingBottom());
        LIST_PADDING.put(target, offset);
        // Scrolling to the top shows the first item just below the bar at the new padding.
        resetScrollToTop(scroller);
        XLog.i("sub-page list padded to " + offset + "px (bar " + bar.getHeight() + ", "
                + target.getClass().getSimpleName() + ")");
    }

    /**
     * RecyclerView and ListView do not match, so they keep the padding on themselves.
     */
    private static boolean isScrollView(View view) {
        return view instanceof ScrollView
                || view.getClass().getName().endsWith("NestedScrollView");
    }

    // Finds the ancestor holding the version card; if the list's wrapper below it sits right under
    // the bar, pulls the wrapper up by the bar height and turns off clipping up to that ancestor.
    private static int liftWrapperUnderBar(View bar, View list) {
        try {
            // Walks up from the list, keeping in wrapper the child of the current ancestor, until
            // an ancestor contains the version card view.
            View wrapper = list;
            ViewParent parent = list.getParent();
            while (parent instanceof View) {
                View candidate = (View) parent;
                if (candidate.findViewById(versionCardId(candidate.getContext())) != null) {
                    int overlap = bar.getHeight();
                    if (overlap <= 0) {
                        return 0;
                    }
                    int[] barLoc = new int[2];
                    int[] wrapperLoc = new int[2];
                    bar.getLocationOnScreen(barLoc);
                    wrapper.getLocationOnScreen(wrapperLoc);
                    int barBottom = barLoc[1] + bar.getHeight();
                    // Only a wrapper whose top is within one pixel of the bar's bottom is lifted;
                    // for example, bar bottom 230 accepts tops 229 to 231.
                    if (wrapperLoc[1] < barBottom - 1 || wrapperLoc[1] > barBottom + 1) {
                        return 0;
                    }
                    ViewGroup.LayoutParams lp = wrapper.getLayoutParams();
                    if (!(lp instanceof ViewGroup.MarginLayoutParams)) {
                        return 0;
                    }
                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) lp;
                    // Moving the top up by the bar height, and growing a fixed height by the same
                    // amount, keeps the bottom edge in place. MATCH_PARENT and WRAP_CONTENT
                    // heights are negative and stay unchanged.
                    margin.topMargin -= overlap;
                    if (margin.height > 0) {
                        margin.height += overlap;
                    }
                    wrapper.setLayoutParams(margin);
                    LIFTED_LISTS.add(list);
                    // The walk covers both the wrapper and the card ancestor, stopping at the
                    // ancestor.
                    View v = wrapper;
                    while (v != null) {
                        if (v instanceof ViewGroup) {
                            ((ViewGroup) v).setClipChildren(false);
                            ((ViewGroup) v).setClipToPadding(false);
                        }
                        if (v == candidate) {
                            break;
                        }
                        v = v.getParent() instanceof View ? (View) v.getParent() : null;
                    }
                    XLog.i("sub-page wrapper lifted " + overlap + "px (margin "
                            + margin.topMargin + ", height " + margin.height + ")");
                    // padListUnderBar uses this returned lift as the list's top padding.
                    return overlap;
                }
                wrapper = candidate;
                parent = wrapper.getParent();
            }
            // No ancestor holds the card, so nothing is lifted.
            return 0;
        } catch (Throwable t) {
            XLog.w("sub-page wrapper lift failed: " + t);
            return 0;
        }
    }

    /**
     * Looks the id up in the Settings package; a result of 0, meaning not found, is retried on the
     * next call.
     */
    private static int versionCardId(Context ctx) {
        if (sVersionCardId == 0 && ctx != null) {
            sVersionCardId = ctx.getResources()
                    .getIdentifier("miui_version_card_view", "id", "com.android.settings");
        }
        return sVersionCardId;
    }

    /**
     * Pixels of the list lying under the bar, from screen positions. Zero when the list starts at
     * or below the bar's bottom, or when the bar has no height.
     */
    static int overlapUnderBar(View bar, View list) {
        if (bar == null || list == null || bar.getHeight() <= 0) {
            return 0;
        }
        int[] barLoc = new int[2];
        int[] listLoc = new int[2];
        bar.getLocationOnScreen(barLoc);
        list.getLocationOnScreen(listLoc);
        return Math.max(0, barLoc[1] + bar.getHeight() - listLoc[1]);
    }

    /**
     * RecyclerView positions are set through scrollToPosition by reflection; other views are
     * scrolled by pixels.
     */
    private static void resetScrollToTop(View scroller) {
        try {
            if (scroller.getClass().getName().endsWith("RecyclerView")) {
                UiTweaks.call(scroller, "scrollToPosition", 0);
            } else {
                scroller.scrollTo(0, 0);
            }
        } catch (Throwable t) {
            XLog.w("sub-page scroll reset failed: " + t);
        }
    }

    /**
     * Adds both listeners once per scrolling view. They go on the view tree observer, so the
     * scroll callback fires for scrolling anywhere in that tree and the pre-draw work runs before
     * every frame.
     */
    private static void attachScrollWatcher(final Activity activity, final View decor) {
        final View list = findScrollable(decor);
        if (list == null || !SCROLL_WATCHED.add(list)) {
            return;
        }
        list.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Keeps list clipping off and updates the divider as the scroll position changes.
                clearListClip(decor);
                applyDivider(activity, decor);
            }
        });
        list.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Before each frame, undoes clip bounds, ancestor clipping and background
                // replacements made since the last frame; returning true lets the frame draw.
                if (list.getClipBounds() != null) {
                    list.setClipBounds(null);
                }
                if (LIFTED_LISTS.contains(list)) {
                    clearAncestorClip(list);
                }
                ensureBarBackground(appBarOf(activity, decor));
                return true;
            }
        });
        XLog.i("sub-page top bar watching " + list.getClass().getName()
                + " clip=" + list.getClipBounds() + " top=" + windowTop(list));
    }

    /**
     * Turns off clip bounds, child clipping and padding clipping on up to six ancestors above the
     * view, changing each only when it is on.
     */
    private static void clearAncestorClip(View child) {
        ViewParent parent = child == null ? null : child.getParent();
        int levels = 0;
        while (levels < 6 && parent instanceof View) {
            View view = (View) parent;
            if (view.getClipBounds() != null) {
                view.setClipBounds(null);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                if (group.getClipChildren()) {
                    group.setClipChildren(false);
                }
                if (group.getClipToPadding()) {
                    group.setClipToPadding(false);
                }
            }
            parent = view.getParent();
            levels++;
        }
    }

    /**
     * Depth-first search returning the first scrollable view in child order, the root included.
     */
    private static View findScrollable(View view) {
        if (view == null) {
            return null;
        }
        if (isScrollable(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findScrollable(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Per RecyclerView, whether its layout manager scrolls vertically; cached because isScrollable
     * runs on every tree walk.
     */
    private static final Map<View, Boolean> VERTICAL_LISTS = new WeakHashMap<>();

    private static boolean isScrollable(View view) {
        // Views tagged ios_about_page are never treated as the list.
        if ("ios_about_page".equals(view.getTag())) {
            return false;
        }
        if (view instanceof ScrollView || view instanceof ListView) {
            return true;
        }
        String name = view.getClass().getName();
        if (name.endsWith("NestedScrollView")) {
            return true;
        }
        if (!name.endsWith("RecyclerView")) {
            return false;
        }
        // Horizontal RecyclerViews are rejected; if the layout manager is missing or the
        // reflective call fails, the view counts as vertical.
        Boolean cached = VERTICAL_LISTS.get(view);
        if (cached != null) {
            return cached;
        }
        boolean vertical = true;
        try {
            Object manager = UiTweaks.call(view, "getLayoutManager");
            Object scrollable = manager == null ? null : UiTweaks.call(manager, "canScrollVertically");
            if (Boolean.FALSE.equals(scrollable)) {
                vertical = false;
            }
        } catch (Throwable ignored) {
        }
        VERTICAL_LISTS.put(view, vertical);
        return vertical;
    }

    /**
     * Removes clip bounds from scrollable views in the tree. It stops descending at a scrollable
     * child whose clip it cleared, but recurses into scrollable children that have no clip.
     */
    private static void clearListClip(View view) {
        if (view == null) {
            return;
        }
        if (isScrollable(view) && view.getClipBounds() != null) {
            view.setClipBounds(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (isScrollable(child) && child.getClipBounds() != null) {
                    child.setClipBounds(null);
                } else if (child instanceof ViewGroup) {
                    clearListClip(child);
                }
            }
        }
    }

    /**
     * Sums getTop of the view and every ancestor, so it ignores scroll offsets and translations;
     * used only in log output.
     */
    private static int windowTop(View view) {
        int top = 0;
        View current = view;
        while (current != null) {
            top += current.getTop();
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return top;
    }

    /**
     * Cached action_bar_container id; 0 means unresolved and triggers another lookup.
     */
    private static int sAppBarId;

    /**
     * Finds the bar by id anywhere under the decor view; returns null when the id does not exist
     * in the Settings package.
     */
    static View appBarOf(Activity activity, View decor) {
        if (sAppBarId == 0) {
            sAppBarId = activity.getResources().getIdentifier(
                    "action_bar_container", "id", "com.android.settings");
        }
        if (sAppBarId == 0) {
            return null;
        }
        return decor.findViewById(sAppBarId);
    }

    /**
     * When no bar is found, logs once per activity class with a four-level view tree dump.
     */
    private static void logMissing(Activity activity, View decor) {
        String key = activity.getClass().getName();
        if (!LOGGED_MISSING.add(key)) {
            return;
        }
        XLog.w("sub-page top bar: no action_bar_container on " + key + "\n" + dump(decor, 0, 4));
    }

    /**
     * Once per activity class, logs the bar, its parent, the chosen list and a three-level tree.
     */
    private static void logTreeOnce(Activity activity, View decor) {
        String key = activity.getClass().getName();
        if (!LOGGED_TREE.add(key)) {
            return;
        }
        View appBar = appBarOf(activity, decor);
        ViewParent parent = appBar == null ? null : appBar.getParent();
        XLog.i("sub-page top bar tree " + key
                + "\nappBar=" + describe(appBar)
                + "\nparent=" + (parent instanceof View ? describe((View) parent) : "null")
                + "\nlist=" + describe(findScrollable(decor))
                + "\n" + dump(decor, 0, 3));
    }

    /**
     * Gives the class name, the id entry name when it resolves, layout bounds and clip bounds, or
     * "null" for a null view.
     */
    private static String describe(View view) {
        if (!(view instanceof View)) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(view.getClass().getName());
        int id = view.getId();
        if (id != View.NO_ID) {
            try {
                sb.append('#').append(view.getResources().getResourceEntryName(id));
            } catch (Throwable ignored) {
            }
        }
        sb.append(" bounds=[").append(view.getLeft()).append(',').append(view.getTop())
                .append("][").append(view.getRight()).append(',').append(view.getBottom())
                .append("] clip=").append(view.getClipBounds());
        return sb.toString();
    }

    /**
     * Indents two spaces per level, stops below maxDepth and takes at most 24 children per group.
     */
    private static String dump(View view, int depth, int maxDepth) {
        StringBuilder sb = new StringBuilder();
        if (view == null || depth > maxDepth) {
            return sb.toString();
        }
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(describe(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = Math.min(group.getChildCount(), 24);
            for (int i = 0; i < count; i++) {
                sb.append('\n').append(dump(group.getChildAt(i), depth + 1, maxDepth));
            }
        }
        return sb.toString();
    }

}
