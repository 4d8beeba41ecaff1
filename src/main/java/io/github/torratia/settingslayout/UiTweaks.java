/*
 * Restyles parts of the host Settings UI from inside its process, using reflection against miuix
 * views and Xposed hooks. Row styling sets list icons to 28dp and translates icon, title and
 * summary 3dp to the right, skipping account tiles. Sub-page restyling runs on the next decor-view
 * loop pass, resolves a title from several sources, shows it in the compact title, hides the
 * expand title and then keeps rewriting it. The top-bar part hooks NestedHeaderLayout so that each
 * scroll, attach or configuration change, plus a 700ms poll, re-derives background alpha, divider,
 * blur, clipping and list shift. Weak-keyed maps record what was last applied to each view so that
 * repeat refreshes can skip work. Every entry point catches Throwable and logs it, so a failure
 * leaves the host running.
 */
package io.github.torratia.settingslayout;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

/**
 * Small in-process UI tweaks: uniform 28dp header icons, sub-page title
 * restyle, and the top-bar overlay (background alpha, scroll-reactive divider,
 * blur, unclipping). All reflection-based on the miuix UI library; failures
 * are logged and swallowed.
 */
final class UiTweaks {
    private UiTweaks() {}

    /** Forces every list-row icon to a uniform 28dp so they read alike. */
    private static void uniformIcon(Context ctx, View row) {
        try {
            // A row without a standard icon, or one whose icon is not an ImageView, returns here,
            // so its text is not shifted either.
            View icon = row.findViewById(android.R.id.icon);
            if (!(icon instanceof ImageView)) return;
            // The size is converted to pixels by dp(); for example, at density 2.75 this is
            // round(77.0) = 77px.
            int size = dp(ctx, 28);
            ViewGroup.LayoutParams lp = icon.getLayoutParams();
            // Layout params can be null on a view that has not been attached; in that case only
            // the minimum sizes below constrain the icon.
            if (lp != null) { lp.width = size; lp.height = size; icon.setLayoutParams(lp); }
            icon.setMinimumWidth(size);
            icon.setMinimumHeight(size);
            ((ImageView) icon).setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The icon moves 3dp and shiftText moves the title and summary by the same amount, so
            // the gap between icon and text stays the same.
            icon.setTranslationX(dp(ctx, 3));
            shiftText(ctx, row);
        } catch (Throwable t) { XLog.w("uniform icon failed: " + t); }
    }

    /**
     * Applies the same 3dp translation to the standard title and summary views when they exist.
     * Layout bounds are unchanged, because only translation is set.
     */
    private static void shiftText(Context ctx, View row) {
        int shift = dp(ctx, 3);
        View title = row.findViewById(android.R.id.title);
        if (title != null) title.setTranslationX(shift);
        View summary = row.findViewById(android.R.id.summary);
        if (summary != null) summary.setTranslationX(shift);
    }

    /** Applies per-row styling for rows that are not the account card. */
    static void tweakHeaderRow(Object rowData, View row) {
        try {
            Context ctx = row.getContext();
            // Account tiles return before any icon change, so they keep their own icon size and
            // position.
            if (AccountCard.isAccountTile(ctx, rowData)) return;
            uniformIcon(ctx, row);
        } catch (Throwable t) { XLog.e("header row styling failed", t); }
    }

    // ---- Top-bar overlay ---------------------------------------------------
    private static final java.util.Set<View> REFRESHING =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /**
     * Restyles a pushed sub-page's title: shows the centered compact title
     * and hides the large expand title.
     */
    static void restyleSubPageTitle(final Activity activity) {
        try {
            // Null or finishing activities are skipped, because posting work to a dying window
            // would only act on views that are being torn down.
            if (activity == null || activity.isFinishing()) return;
            // The main Settings page is left alone.
            if ("com.android.settings.MiuiSettings".equals(activity.getClass().getName())) return;
            // The activity title is captured now, before posting. The posted code uses it as the
            // first title candidate.
            final CharSequence title = activity.getTitle();
            // Posted to the decor view so it runs after the window's pending work, when the
            // support action bar and its title views should exist.
            activity.getWindow().getDecorView().post(new Runnable() { @Override public void run() {
                try {
                    // call() returns null when the activity has no such method or the call throws,
                    // so activities without a support action bar exit here.
                    Object ab = call(activity, "getSupportActionBar");
                    if (ab == null) return;
                    // Searches the action bar's fields up to four levels deep for an object whose
                    // class name contains the fragment.
                    final Object compact = findOfType(ab, "CollapseTitle", 4);
                    if (compact == null) { XLog.w("CollapseTitle not found, leave the app bar untoched"); return; }

                    // Resolve the page title from every available source: activity
                    // title, action bar title, compact title, or the expand title's
                    // already-loaded text, falling back to a default.
                    CharSequence resolved = title;
                    if (resolved == null || resolved.length() == 0) {
                        Object v = call(ab, "getTitle");
                        if (v instanceof CharSequence) resolved = (CharSequence) v;
                    }
                    if (resolved == null || resolved.length() == 0) {
                        Object v = call(compact, "getTitle");
                        if (v instanceof CharSequence) resolved = (CharSequence) v;
                    }
                    // If getExpandTitle is missing, et is null and call() returns null for it, so
                    // this step falls through without error.
                    if (resolved == null || resolved.length() == 0) {
                        Object et = call(ab, "getExpandTitle");
                        Object v = call(et, "getTitle");
                        if (v instanceof CharSequence && ((CharSequence) v).length() > 0) resolved = (CharSequence) v;
                    }
                    // A fixed default string is used only when all four sources were null or
                    // empty.
                    if (resolved == null || resolved.length() == 0) resolved = "设置";
                    final CharSequence shownTitle = resolved;
                    XLog.i("sub-page title resolved: " + shownTitle);

                    // The expand title is looked up again here because the earlier lookup was
                    // scoped to the resolution block; it can be null.
                    final Object expand = call(ab, "getExpandTitle");
                    if (expand != null) {
                        // Keep the Miuix source text, but never display the large title.
                        call(expand, "setVisible", Boolean.FALSE);
                        call(expand, "setVisibility", View.GONE);
                    }
                    // Each call() quietly does nothing if the compact title lacks that method, so
                    // this sequence is best effort and does not stop partway.
                    call(compact, "setTitle", shownTitle);
                    call(compact, "setVisibility", View.VISIBLE);
                    call(compact, "setTitleVisibility", View.VISIBLE);
                    call(compact, "updateTitleCenter", Boolean.TRUE);
                    if (compact instanceof View) {
                        ((View) compact).setTag(TitleFix.TAG);
                        ((View) compact).setAlpha(1f);
                    }
                    // The compact title's inner layout is forced visible too, so the title text
                    // has a visible container.
                    Object innerLayout = call(compact, "getLayout");
                    if (innerLayout instanceof View) ((View) innerLayout).setVisibility(View.VISIBLE);

                    // Hand the action bar the shown title as well.
                    call(ab, "setTitle", shownTitle);

                    // If the compact title is still not visible, fall back to the
                    // large expand title so a title is shown at all.
                    Object vis = call(compact, "getVisibility");
                    // A non-Integer result means getVisibility could not be read, which counts as
                    // showing. Only a definite value other than VISIBLE triggers the fallback.
                    boolean compactShows = !(vis instanceof Integer) || (Integer) vis == View.VISIBLE;
                    if (!compactShows) {
                        if (expand != null) { call(expand, "setVisible", Boolean.TRUE); call(expand, "setVisibility", View.VISIBLE); }
                        XLog.w("compact title still hidden, restored expand title");
                        return;
                    }

                    XLog.i("sub-page title restyled: " + title);
                    // If compact is not a View, this cast throws. The enclosing catch then logs it
                    // and the pinning below is skipped.
                    final View cv = (View) compact;
                    // Pin the text against late page setTitle/refresh calls.
                    if (REFRESHING.add(cv)) {
                        // REFRESHING has weak keys, and add() returns false for a view that is
                        // already there. Each compact view therefore gets exactly one layout
                        // listener across repeated restyles, and its entry is dropped once the
                        // view is collected. The listener rewrites the current activity title on
                        // every global layout pass.
                        cv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override public void onGlobalLayout() {
                                try {
                                    CharSequence t = activity.getTitle();
                                    if (t != null && t.length() > 0) call(cv, "setTitle", t);
                                } catch (Throwable ignored) {}
                            }
                        });
                    }
                    // One extra rewrite 300ms later covers titles set after the last layout pass.
                    cv.postDelayed(new Runnable() { @Override public void run() {
                        CharSequence t = activity.getTitle();
                        if (t != null && t.length() > 0) call(cv, "setTitle", t);
                    }}, 300);
                } catch (Throwable t) { XLog.e("sub-page title restyle failed", t); }
            }});
        } catch (Throwable t) { XLog.e("restyleSubPageTitle failed", t); }
    }

    /**
     * Installs Xposed hooks on NestedHeaderLayout from the host class loader. Each call registers
     * another set of callbacks, so it is meant to run once per loader.
     */
    static void installTopBar(ClassLoader cl) {
        try {
            Class<?> cls = XposedHelpers.findClassIfExists(
                    "miuix.nestedheader.widget.NestedHeaderLayout", cl);
            // Without the class, no hooks exist, and the overlay is applied only through the
            // public refreshTopBar entry point.
            if (cls == null) { XLog.w("NestedHeaderLayout not found, top bar overlay disabled"); return; }
            // One shared after-hook serves three methods: scroll progress, attach and
            // configuration change. Each time, it restyles the header and makes sure its poll is
            // running.
            de.robv.android.xposed.XC_MethodHook refresh = new de.robv.android.xposed.XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam p) {
                    Object h = p.thisObject;
                    if (!isHeaderLayout(h)) return;
                    View layout = (View) h;
                    refreshTopBar(layout);
                    ensurePoll(layout);
                }
            };
            XposedBridge.hookAllMethods(cls, "onScrollingProgressUpdated", refresh);
            XposedBridge.hookAllMethods(cls, "onAttachedToWindow", refresh);
            XposedBridge.hookAllMethods(cls, "onConfigurationChanged", refresh);
            // This hook only removes clipping and leaves background, divider and blur to the other
            // triggers.
            XposedBridge.hookAllMethods(cls, "updateOverBgState", new de.robv.android.xposed.XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam p) {
                    if (!isHeaderLayout(p.thisObject)) return;
                    View layout = (View) p.thisObject;
                    // 显示时解除滚动内容及其父视图的裁剪。
                    if (layout.isShown()) UiTweaks.unclip(layout, layout.getContext());
                }
            });
            XLog.i("top bar hooks installed");
        } catch (Throwable t) { XLog.e("top bar hooks failed", t); }
    }

    /**
     * Matches by class-name suffix, so only View instances whose class name ends in
     * NestedHeaderLayout are handled.
     */
    private static boolean isHeaderLayout(Object o) {
        return o instanceof View && o.getClass().getName().endsWith("NestedHeaderLayout");
    }

    /**
     * Entry point for callers that hold an object with an mNestedHeaderLayout field. Passing a
     * View below resolves to the private View overload, not back to this one.
     */
    static void refreshTopBar(Object fragment) {
        Object h = HeaderData.field(fragment, "mNestedHeaderLayout");
        if (h instanceof View) {
            View layout = (View) h;
            refreshTopBar(layout);
            ensurePoll(layout); // keeps refreshing even without scroll hooks
        }
    }

    /** Applies background alpha, divider, header blur and app-bar blur to the top bar. */
    private static void refreshTopBar(View header) {
        try {
            Context ctx = header.getContext();
            // Detached or hidden headers are skipped, so polls of pages in the back stack do no
            // work.
            if (ctx == null || !header.isAttachedToWindow() || !header.isShown()) return;
            View appBar = appBarOf(header, ctx);
            if (appBar == null) return;
            // Scrolling counts only past a 4dp slop, for example 11px at density 2.75.
            boolean scrolled = isScrolled(scrollList(header, ctx), dp(ctx, 4));
            boolean dark = isDark(ctx);
            int barH = appBar.getHeight();
            // Remember the fully open bar height to detect a collapsed bar.
            Integer openH = OPEN_BAR_HEIGHT.get(appBar);
            // The open height is raised only while the list is not scrolled. For example, it is
            // first recorded as 300, a later 320 at rest replaces it, and a 180 while scrolled
            // does not.
            if (openH == null || (!scrolled && barH > openH)) {
                openH = barH;
                OPEN_BAR_HEIGHT.put(appBar, openH);
            }
            // With the open height at 300 and density 3, a bar 296px or shorter counts as
            // collapsed. A height of 0, meaning unmeasured, never does.
            boolean collapsed = barH > 0 && barH < openH - dp(ctx, 1);
            boolean scrolledOrCollapsed = scrolled || collapsed;
            // The preference is clamped to 0..100 and defaults to 2.
            int alphaPercent = Math.max(0, Math.min(100, Prefs.getInt(ctx, "topbar_alpha", 2)));
            // The percent becomes the alpha byte: 2 gives round(5.1) = 5, so the color is 0x05 in
            // the top byte. The RGB part is 0 in dark mode and a fixed light color otherwise.
            int bg = Math.round(alphaPercent * 255f / 100f) << 24 | (dark ? 0 : 0xF2F2F7);
            // The divider shows only when the bar is scrolled or collapsed and the divider
            // preference is on; in every other case it is hidden.
            applyDivider(appBar, dark ? 0x4DAAAAAA : 0x1F000000, scrolledOrCollapsed && Prefs.topBarDivider(ctx));
            Integer lastBg = APPLIED_BG.get(appBar);
            // The cached color skips redundant setBackgroundColor calls. A change also forces the
            // app-bar blur below to be re-applied.
            boolean bgChanged = lastBg == null || lastBg != bg;
            if (bgChanged) {
                appBar.setBackgroundColor(bg);
                APPLIED_BG.put(appBar, bg);
            }
            int radius = Prefs.topBarBlurRadius(ctx);
            Object helper = HeaderData.field(header, "mBlurUiHelper");
            if (helper != null) {
                // The current radius is read from mBlurEffect, or else from mBlurRadius. If
                // neither holds an Integer, MIN_VALUE forces a write of both fields and a
                // refreshBlur call.
                Object cur = HeaderData.field(helper, "mBlurEffect");
                if (!(cur instanceof Integer)) cur = HeaderData.field(helper, "mBlurRadius");
                int curRadius = cur instanceof Integer ? (Integer) cur : Integer.MIN_VALUE;
                if (curRadius != radius) {
                    HeaderData.setIntField(helper, "mBlurEffect", radius);
                    HeaderData.setIntField(helper, "mBlurRadius", radius);
                    call(helper, "refreshBlur");
                }
            }
            unclip(header, ctx);
            // On SDK 37 and above, the list moves up by as much as the bar has shrunk. For
            // example, open 300 and current 180 give translationY -120. A list that already has
            // that shift is left as it is.
            if (Build.VERSION.SDK_INT >= 37) {
                Object list = scrollList(header, ctx);
                if (list instanceof View) {
                    int shift = Math.max(0, openH - barH);
                    if (((View) list).getTranslationY() != -shift) {
                        ((View) list).setTranslationY(-shift);
                    }
                }
            }
            // The blur preference is scaled by density, for example 20 at density 3 gives 60px.
            // Negative results become 0.
            int px = Math.max(0, Math.round(radius * ctx.getResources().getDisplayMetrics().density));
            Integer lastBlur = APPLIED_APPBAR_BLUR.get(appBar);
            // Blur is re-applied when the background changed or the pixel radius differs. A radius
            // of 0 clears the blur instead.
            if (bgChanged || lastBlur == null || lastBlur != px) {
                APPLIED_APPBAR_BLUR.put(appBar, px);
                ClassLoader loader = ctx.getClassLoader();
                if (px > 0) {
                    // The return value is kept only so publishTopBarDiag can report it.
                    lastBlurApply = callStatic(loader, BLUR, "setBackgroundBlur", appBar, px);
                    callStatic(loader, BLUR, "setBackgroundBlurRadius", appBar, px);
                } else {
                    callStatic(loader, BLUR, "clearBackgroundBlur", appBar);
                }
            }
        } catch (Throwable t) { XLog.w("top bar refresh failed: " + t); }
    }

    /** Removes clip bounds from the header's scrollable view and the scroll list with its parents. */
    private static void unclip(View header, Context ctx) {
        try {
            // The mScrollableView field is tried first, and the getScrollableView() getter is used
            // if the field does not hold a View.
            Object scrollable = HeaderData.field(header, "mScrollableView");
            if (!(scrollable instanceof View)) {
                Object v = call(header, "getScrollableView");
                if (v instanceof View) scrollable = v;
            }
            if (scrollable instanceof View && ((View) scrollable).getClipBounds() != null) {
                ((View) scrollable).setClipBounds(null);
            }
            // With a null context the scroll list cannot be found, so only the scrollable view is
            // unclipped.
            Object list = ctx == null ? null : scrollList(header, ctx);
            if (list instanceof View && ((View) list).getClipBounds() != null) {
                ((View) list).setClipBounds(null);
            }
            // Then each ancestor from the list up to, but excluding, the header loses its clip
            // bounds and clipChildren.
            if (list instanceof View) clearClipUp((View) list, header, 0);
        } catch (Throwable t) { XLog.w("top bar unclip failed: " + t); }
    }

    /** Clears clip bounds and clipChildren walking up the parents until the stop view, with bounded depth. */
    private static void clearClipUp(View v, View stop, int depth) {
        // Depth starts at 0 and stops above 6, so at most seven views are touched: the list and
        // six ancestors.
        if (v == null || depth > 6) return;
        try {
            // The stop view itself is never changed, and recursion does not continue into it or
            // beyond.
            if (v != stop) {
                if (v.getClipBounds() != null) v.setClipBounds(null);
                if (v instanceof ViewGroup && ((ViewGroup) v).getClipChildren()) {
                    ((ViewGroup) v).setClipChildren(false);
                }
            }
            ViewParent parent = v.getParent();
            if (parent instanceof View && parent != stop) clearClipUp((View) parent, stop, depth + 1);
        } catch (Throwable ignored) {}
    }

    /**
     * The maps below have weak keys, so an entry disappears with its view. Each value is the state
     * last applied to that view, letting refreshTopBar skip unchanged work.
     */
    private static final java.util.Map<View, Integer> APPLIED_BG = new java.util.WeakHashMap<>();
    private static final java.util.Map<View, Integer> OPEN_BAR_HEIGHT = new java.util.WeakHashMap<>();
    private static final java.util.Map<View, Integer> APPLIED_APPBAR_BLUR = new java.util.WeakHashMap<>();
    /**
     * Marks headers that already have a poll scheduled.
     */
    private static final java.util.Map<View, Boolean> POLLING = new java.util.WeakHashMap<>();
    /**
     * Uptime of the last diagnostic write, used for throttling.
     */
    private static long lastTopBarDiagAt = 0;

    /**
     * Writes a one-line summary of the top-bar state into the header's content description, at
     * most once every 1500ms of uptime. It reads miuix fields and the inner action_bar geometry,
     * and swallows any error.
     */
    private static void publishTopBarDiag(View header, View appBar, boolean scrolled,
                                          boolean scrolledOrCollapsed, int radius, Object helper) {
        long now = android.os.SystemClock.uptimeMillis();
        if (now - lastTopBarDiagAt < 1500) return; // throttle
        lastTopBarDiagAt = now;
        try {
            Object overBg = HeaderData.field(header, "mOverBgView");
            String overInfo = "null";
            if (overBg instanceof View) {
                View ob = (View) overBg;
                overInfo = ob.getVisibility() + "/" + ob.getAlpha() + "/" + ob.getWidth() + "x" + ob.getHeight();
            }
            Object target = HeaderData.field(helper, "mTargetView");
            String targetInfo = target instanceof View
                    ? target.getClass().getSimpleName() + ":" + ((View) target).getWidth() + "x" + ((View) target).getHeight()
                    : String.valueOf(target);
            // inner action bar geometry
            int abId = appBar.getContext().getResources().getIdentifier("action_bar", "id", "com.android.settings");
            View innerBar = appBar.findViewById(abId);
            String innerInfo = innerBar != null ? (innerBar.getTop() + ".." + innerBar.getBottom()) : "null";
            String actualEnable = String.valueOf(HeaderData.field(helper, "mActualEnable"));
            String actualApply = String.valueOf(HeaderData.field(helper, "mActualApply"));
            String support = String.valueOf(HeaderData.field(helper, "mIsSupportBlur"));
            String isOverlay = String.valueOf(call(header, "isOverlayMode"));
            String overBgFlag = String.valueOf(HeaderData.field(header, "mIsShowOverBg"));
            String applyRet = String.valueOf(lastBlurApply);
            header.setContentDescription("TB scrolled=" + scrolled + " cond=" + scrolledOrCollapsed + " radius=" + radius
                    + " applyRet=" + applyRet + " overlay=" + isOverlay + " appBarH=" + appBar.getHeight()
                    + " innerBar=" + innerInfo + " support=" + support + " actualEnable=" + actualEnable
                    + " actualApply=" + actualApply + " overBg=" + overBgFlag + " overView=" + overInfo
                    + " target=" + targetInfo + " targetA="
                    + (target instanceof View ? ((View) target).getAlpha() : -1f));
        } catch (Throwable ignored) {}
    }

    /**
     * The result of the last setBackgroundBlur call, kept for diagnostics.
     */
    private static Object lastBlurApply = null;
    /**
     * The miuix blur utility class, loaded through the host class loader by callStatic.
     */
    private static final String BLUR = "miuix.core.util.MiuiBlurUtils";

    /** Re-applies the top bar every 700ms until the header detaches. */
    private static void ensurePoll(final View header) {
        // put() returns the previous value, so a non-null result means a poll is already running
        // for this header.
        if (POLLING.put(header, Boolean.TRUE) != null) return;
        // A one-element array holds the Runnable so that it can post itself again from inside
        // run().
        final Runnable[] tick = new Runnable[1];
        tick[0] = new Runnable() { @Override public void run() {
            // Removing the entry on detach lets a later attach start a new poll.
            if (!header.isAttachedToWindow()) { POLLING.remove(header); return; }  // exit when detached
            refreshTopBar(header);
            header.postDelayed(tick[0], 700);
        }};
        header.postDelayed(tick[0], 700);
    }

    /**
     * Cached id of the app bar container; 0 means it is not resolved yet, so the lookup is
     * retried.
     */
    private static int sAppBarId = 0;

    /**
     * Searches from the root view, because the app bar is outside the header's own subtree.
     * Returns null on any failure or a missing id.
     */
    private static View appBarOf(View header, Context ctx) {
        try {
            if (sAppBarId == 0) {
                sAppBarId = ctx.getResources().getIdentifier("action_bar_container", "id", "com.android.settings");
            }
            if (sAppBarId == 0) return null;
            View root = header.getRootView();
            return root.findViewById(sAppBarId);
        } catch (Throwable t) { return null; }
    }

    /**
     * Prefers the host's scroll_headers view anywhere in the window. Failing that, it uses the
     * first RecyclerView- or ListView-named child of the scrollable view, and otherwise the
     * scrollable view itself.
     */
    private static Object scrollList(View header, Context ctx) {
        try {
            int id = ctx.getResources().getIdentifier("scroll_headers", "id", "com.android.settings");
            if (id != 0) { View v = header.getRootView().findViewById(id); if (v != null) return v; }
        } catch (Throwable t) { XLog.w("scroll_headers lookup failed: " + t); }
        Object scrollable = HeaderData.field(header, "mScrollableView");
        if (scrollable instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) scrollable;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                String cname = child.getClass().getSimpleName();
                if (cname.contains("RecyclerView") || cname.contains("ListView")) return child;
            }
        }
        // This can be null or a non-View, so callers check instanceof before using it.
        return scrollable;
    }

    /** 当前是否真的滚开（滚过头 / 首项滚出视口）——独立于 progress 值。 */
    private static boolean isScrolled(Object list, int slop) {
        // Anything that is not a View never counts as scrolled.
        if (!(list instanceof View)) return false;
        // The offset is read by reflection. A failed call or non-Integer result counts as 0, which
        // leaves the first-child test as the fallback.
        Object off = call(list, "computeVerticalScrollOffset");
        int offset = off instanceof Integer ? (Integer) off : 0;
        if (offset > slop) return true;
        if (list instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) list;
            // With a slop of 11px, a first child at top -12 means the first item has started
            // leaving the viewport.
            if (vg.getChildCount() > 0 && vg.getChildAt(0).getTop() < -slop) return true;
        }
        return false;
    }

    /**
     * topBar 底边的一条细分隔线，用挂在 overlay 上的独立 ColorDrawable 绘制。
     */
    private static final java.util.Map<View, ColorDrawable> DIVIDERS = new java.util.WeakHashMap<>();
    /**
     * Draws the divider as a ColorDrawable on the parent's overlay, so the app bar's own
     * background and children are not altered.
     */
    static void applyDivider(View appBar, int color, boolean show) {
        try {
            int w = appBar.getWidth(), h = appBar.getHeight();
            // Nothing is drawn before the app bar has been measured.
            if (w <= 0 || h <= 0) return;
            // 挂在父视图的 overlay 上（没有父视图时用 appBar 自身）。
            View host = appBar.getParent() instanceof View ? (View) appBar.getParent() : appBar;
            // Each host keeps one drawable, added to its overlay once; later calls only recolor
            // and move it.
            ColorDrawable line = DIVIDERS.get(host);
            if (line == null) {
                line = new ColorDrawable(color);
                DIVIDERS.put(host, line);
                host.getOverlay().add(line);
            } else {
                line.setColor(color);
            }
            // The thickness is half a dp but at least one pixel, for example round(1.5) = 2px at
            // density 3.
            int thick = Math.max(1, Math.round(0.5f * appBar.getContext().getResources().getDisplayMetrics().density));
            int bottom = appBar.getTop() + h;       // appBar 自身的底边
            Rect r = show ? new Rect(appBar.getLeft(), bottom - thick, appBar.getLeft() + w, bottom)
                          : new Rect(0, 0, 0, 0);
            // Hiding sets an empty rect instead of removing the drawable, and the host is
            // invalidated only when the bounds really change.
            if (!r.equals(line.getBounds())) {
                line.setBounds(r);
                host.invalidate();
            }
        } catch (Throwable t) { XLog.w("top bar divider failed: " + t); }
    }

    /**
     * Depth-limited search over an object graph. It returns the root or the first field value, in
     * declaration order up the class chain, whose simple class name contains the fragment.
     */
    static Object findOfType(Object root, String nameFragment, int depth) {
        if (root == null || depth < 0) return null;
        if (root.getClass().getSimpleName().contains(nameFragment)) return root;
        Class<?> c = root.getClass();
        while (c != null) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                // Primitives and arrays are skipped. Per-field access failures are swallowed so
                // that the rest of the scan continues.
                if (f.getType().isPrimitive() || f.getType().isArray()) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(root);
                    if (v == null) continue;
                    if (v.getClass().getSimpleName().contains(nameFragment)) return v;
                    String className = v.getClass().getName();
                    // Recursion enters only miuix and appcompat objects, with the depth reduced by
                    // one each level, which keeps the walk bounded.
                    if (className.startsWith("miuix.") || className.startsWith("androidx.appcompat.")) {
                        Object hit = findOfType(v, nameFragment, depth - 1);
                        if (hit != null) return hit;
                    }
                } catch (Throwable ignored) {}
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * Reflective instance call. It walks the class chain and invokes the first declared method
     * whose name, arity and argument types match.
     */
    static Object call(Object target, String name, Object... args) {
        if (target == null) return null;
        Class<?> c = target.getClass();
        while (c != null) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
                Class<?>[] pt = m.getParameterTypes();
                boolean ok = true;
                for (int i = 0; i < pt.length; i++) {
                    if (pt[i].isPrimitive()) {
                        // A primitive parameter accepts only a non-null argument of the matching
                        // wrapper type, so a boxed Integer matches an int parameter.
                        if (args[i] == null || !box(pt[i]).isInstance(args[i])) { ok = false; break; }
                    } else if (args[i] != null && !pt[i].isInstance(args[i])) { ok = false; break; }
                }
                if (!ok) continue;
                // An invocation failure returns null, which cannot be told apart from a missing
                // method or a real null result.
                try { m.setAccessible(true); return m.invoke(target, args); }
                catch (Throwable ignored) { return null; }
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * Calls a STATIC method on a class loaded through the given (host) class loader,
     * falling back to an XposedHelpers lookup when that load fails.
     */
    static Object callStatic(ClassLoader cl, String className, String name, Object... args) {
        try {
            Class<?> target;
            try {
                // The class is resolved without initialization through the given loader;
                // XposedHelpers is the fallback if that throws.
                target = Class.forName(className, false, cl);  // host classloader
            } catch (Throwable notFound) {
                target = XposedHelpers.findClassIfExists(className, cl);
            }
            if (target == null) { XLog.w("static " + className + "." + name + ": class not found via host loader"); return null; }
            // Only methods declared on this exact class are searched, not inherited ones.
            for (java.lang.reflect.Method m : target.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
                Class<?>[] pt = m.getParameterTypes();
                boolean ok = true;
                for (int i = 0; i < pt.length; i++) {
                    if (pt[i].isPrimitive()) {
                        if (args[i] == null || !box(pt[i]).isInstance(args[i])) { ok = false; break; }
                    } else if (args[i] != null && !pt[i].isInstance(args[i])) { ok = false; break; }
                }
                if (!ok) continue;
                m.setAccessible(true);
                // An exception from the invoked method reaches the outer catch, is logged and
                // yields null.
                return m.invoke(null, args);
            }
            XLog.w("static " + className + "." + name + ": no matching method");
        } catch (Throwable t) { XLog.w("static " + className + "." + name + " failed: " + t); }
        return null;
    }

    /**
     * Maps a primitive type to its wrapper. Anything else gets Void.class, which has no instances,
     * so such a parameter never matches.
     */
    private static Class<?> box(Class<?> p) {
        if (p == int.class) return Integer.class;
        if (p == long.class) return Long.class;
        if (p == boolean.class) return Boolean.class;
        if (p == float.class) return Float.class;
        if (p == double.class) return Double.class;
        if (p == short.class) return Short.class;
        if (p == byte.class) return Byte.class;
        if (p == char.class) return Character.class;
        return Void.class;
    }

    /** 是否深色模式 */
    static boolean isDarkMode(Context ctx) {
        return (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    private static boolean isDark(Context ctx) {
        return (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
    /**
     * Rounds dp to pixels, for example 3dp at density 2.75 gives round(8.25) = 8.
     */
    private static int dp(Context ctx, float v) {
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}
