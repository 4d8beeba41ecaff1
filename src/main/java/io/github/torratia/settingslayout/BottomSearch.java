/*
 * Docks a floating search bar at the bottom of a Settings fragment's activity content, hiding the
 * fragment's own anchor view, and keeps the bar in step with the fragment's search action mode.
 * install builds the bar once per anchor and night mode and keeps it in the static sWrap and
 * sAnchor; later calls only reorder it and sync its visibility. Tapping the bar clicks the hidden
 * anchor or starts the action mode directly. Hooks on the search callback hide the bar when the
 * mode is created or destroyed, and an animation listener plus a delayed fallback show it again.
 * The animUntil and suppressShowUntil deadlines gate visibility changes so that running animations
 * and fresh clicks aren't undone by other paths.
 */
package io.github.torratia.settingslayout;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class BottomSearch {
    /**
     * Tag on the bar view, so findViewWithTag can find the single bar under the content view from
     * install, watch and setBarVisible.
     */
    private static final String TAG = "ios_bottom_search";

    /**
     * Duration in milliseconds of both the show and hide animations, and also the length of the
     * animUntil window.
     */
    private static final int ANIM_MS = 220;

    /**
     * The anchor the current bar stands in for and the bar itself; install compares against them
     * to choose between reuse and rebuild.
     */
    private static View sAnchor;
    private static View sWrap;
    /**
     * Starts at -1, which a masked uiMode value can never equal, so the first install always
     * builds the bar.
     */
    private static int lastNightMode = -1;
    // animUntil blocks visibility changes while the bar animates; suppressShowUntil
    // keeps the GlobalLayout observer from showing the bar again right after a click.
    private static long animUntil;
    private static long suppressShowUntil;

    /**
     * Only the night bits are kept, so changes to other uiMode bits don't force a rebuild.
     */
    private static int nightMode(Context c) {
        // Follow the system dark-mode verdict (Configuration.uiMode).
        return c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    /**
     * Original bottom padding of each list view before the bar's padding is added, so repeated
     * installs reuse the true base instead of stacking padding; weak keys drop lists that are no
     * longer referenced.
     */
    private static final Map<View, Integer> BASE_BOTTOM = new WeakHashMap<>();
    /**
     * Content views that already carry the global layout listener; a false result from add stops a
     * second listener.
     */
    private static final Set<ViewGroup> WATCHED
            = Collections.newSetFromMap(new WeakHashMap<ViewGroup, Boolean>());
    /**
     * Callback classes that have been hooked, each once; guarded by synchronized because hook
     * callbacks may run off the calling thread.
     */
    private static final Set<Object> HOOKED_CALLBACKS
            = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * The fragment of each callback object, held weakly both ways (the fragment holds its
     * callback), so the hook acts on the fragment whose search runs and keeps none alive.
     */
    private static final Map<Object, WeakReference<Object>> CALLBACK_FRAGMENTS = new WeakHashMap<>();
    /**
     * Action modes that already have the exit animation listener, so one mode never gets two.
     */
    private static final Set<Object> HOOKED_MODES
            = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Main-thread handler for deferred visibility work and dictation retries.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private BottomSearch() {}

    /**
     * Builds or refreshes the bar for the given fragment. Every failure is logged and swallowed,
     * so nothing propagates to the caller.
     */
    @SuppressWarnings("deprecation")
    static void install(final Object fragment) {
        try {
            final Activity activity = activity(fragment);
            if (activity == null || activity.isFinishing()) return;
            // Without the fragment's anchor view there is nothing to hide or to click for search,
            // so the bar isn't built.
            final View anchor = (View) HeaderData.field(fragment, "mAnchorView");
            if (anchor == null) return;
            final ViewGroup content = activity.findViewById(android.R.id.content);
            if (content == null) return;

            int nightMode = nightMode(activity);
            final View existing = content.findViewWithTag(TAG);
            // Reuse path: the tagged view is still the current bar, for the same anchor and night
            // mode, so only its z-order and visibility are refreshed.
            if (existing == sWrap
                    && sAnchor == anchor
                    && nightMode == lastNightMode) {
                existing.bringToFront();
                // While an animation runs, visibility is left alone so the animation isn't cut
                // short.
                if (System.currentTimeMillis() >= animUntil) {
                    boolean searching = isSearching(fragment);
                    if (searching) existing.setVisibility(View.GONE);
                    else if (existing.getVisibility() != View.VISIBLE)
                        animateBar(existing, true);
                }
                return;
            }

            // Rebuild path: remove the stale tagged bar and any earlier bar still attached to a
            // different parent, so only one bar exists.
            if (existing != null) content.removeView(existing);
            if (sWrap != null && sWrap != existing) {
                ViewParent oldParent = sWrap.getParent();
                if (oldParent instanceof ViewGroup)
                    ((ViewGroup) oldParent).removeView(sWrap);
            }
            sWrap = null;
            lastNightMode = nightMode;

            final String label = NativeStyle.label(activity, R.string.row_search);
            // Before the first layout the content width is 0, so the display width is used
            // instead.
            int screenWidth = content.getWidth() > 0
                    ? content.getWidth()
                    : activity.getResources().getDisplayMetrics().widthPixels;
            // Height is 12.2% of the width, clamped to 42–58dp. Example: 1080 px at density 2.75
            // gives 131.76 → 132 px, inside the 116–160 px range.
            final int dockHeight = Math.max(dp(activity, 42), Math.min(dp(activity, 58), Math.round(screenWidth * 0.122f)));
            // Each side gets 7% of the width, e.g. 1080 px → 75.6 → 76 px.
            int sideMargin = Math.round(screenWidth * 0.070f);
            final FrameLayout wrap = new FrameLayout(activity);
            wrap.setTag(TAG);
            // Clickable so taps on the bar's gaps don't fall through to views beneath it.
            wrap.setClickable(true);
            wrap.setFocusable(false);
            wrap.setElevation(0f);
            Object listValue = HeaderData.field(fragment, "mListView");
            final View listView = listValue instanceof View ? (View) listValue : null;
            // The backdrop is added first, so the controls added later draw above it.
            wrap.addView(new HyperTweakBackdrop(activity, listView),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

            // Hides the bar at once with no animation and sets a 1.2 s window in which the layout
            // observer won't show it again. It then clicks the real anchor. performClick returns
            // false when no listener ran, and in that case, or if it threw, the action mode is
            // started directly. A fallback show is scheduled in case the search never opens.
            final View.OnClickListener openSearch = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    XLog.i("bottom search clicked");
                    suppressShowUntil = System.currentTimeMillis() + 1_200L;
                    // Cancelling stops a running show or hide, and resetting the transforms lets a
                    // later show start from rest.
                    wrap.animate().cancel();
                    clearBarTransforms(wrap);
                    wrap.setVisibility(View.GONE);
                    boolean started = false;
                    try {
                        started = anchor.performClick();
                    } catch (Throwable t) {
                        XLog.e("bottom search click", t);
                    }
                    if (!started) startSearch(fragment, activity);
                    scheduleFallbackShow(fragment);
                }
            };

            // The dictation result is used only if the activity is still alive and this bar is
            // still the current, attached one. The search is opened first if needed, and the query
            // is then filled in with retries.
            View controls = searchControls(activity, label, openSearch, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    SearchDictation.launch(activity, new SearchDictation.Result() {
                        @Override public void accept(String query) {
                            if (!activity.isFinishing()
                                    && !activity.isDestroyed()
                                    && sWrap == wrap && wrap.isAttachedToWindow()) {
                                if (!isSearching(fragment)) openSearch.onClick(wrap);
                                fillDictation(fragment, wrap, query, 0);
                            }
                        }
                    });
                }
            });
            // The native anchor is hidden so only the docked bar offers search.
            anchor.setVisibility(View.GONE);

            // The whole bar opens search, not only the search area inside it.
            wrap.setOnClickListener(openSearch);
            wrap.addView(controls, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Full width minus the side margins, pinned to the bottom. The 8dp bottom margin holds
            // only until the insets listener replaces it with 7dp plus the navigation bar.
            FrameLayout.LayoutParams glp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dockHeight, Gravity.BOTTOM);
            glp.leftMargin = sideMargin;
            glp.rightMargin = sideMargin;
            glp.bottomMargin = dp(activity, 8);
            // The first visibility follows the current search state, with no animation.
            wrap.setVisibility(isSearching(fragment) ? View.GONE : View.VISIBLE);

            content.addView(wrap, glp);
            // Brought to front again after the current message, so views added to content in the
            // meantime don't cover it.
            wrap.bringToFront();
            sWrap = wrap;
            sAnchor = anchor;
            hookCallback(fragment);
            watch(content, fragment);
            wrap.post(new Runnable() {
                @Override public void run() {
                    wrap.bringToFront();
                }
            });

            // The first time a list is seen, its current padding is the base. Later installs reuse
            // the stored value, so the bar's own padding is never counted as base.
            final int baseBottom = listView == null ? 0
                    : BASE_BOTTOM.containsKey(listView)
                    ? BASE_BOTTOM.get(listView)
                    : listView.getPaddingBottom();
            if (listView != null) BASE_BOTTOM.put(listView, baseBottom);
            final int extraBottom = dp(activity, 24);

            // Lift the bar above the navigation bar and pad the list so its last rows stay reachable.
            wrap.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                // getInsets(Type) is missing before API 30 and throws there, so the deprecated
                // getSystemWindowInsetBottom is tried next. If both fail, the insets are returned
                // with nothing changed.
                @Override public WindowInsets onApplyWindowInsets(View view, final WindowInsets insets) {
                    int navBottom;
                    try {
                        navBottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                    } catch (Throwable t) {
                        try {
                            navBottom = insets.getSystemWindowInsetBottom();
                        } catch (Throwable t2) {
                            XLog.e("bottom search insets", t2);
                            return insets;
                        }
                    }
                    try {
                        final ViewGroup.LayoutParams raw = wrap.getLayoutParams();
                        if (raw instanceof FrameLayout.LayoutParams) {
                            FrameLayout.LayoutParams nextParams = (FrameLayout.LayoutParams) raw;
                            int margin = dp(view.getContext(), 7) + navBottom;
                            // The layout params are set only on a change, which avoids a layout
                            // request on every insets dispatch.
                            if (nextParams.bottomMargin != margin) {
                                nextParams.bottomMargin = margin;
                                wrap.setLayoutParams(nextParams);
                            }
                        }
                        if (listView != null) {
                            // Example at density 2.75: base 0 + dock 132 + nav 63 + extra 66 = 261
                            // px, so the last rows can scroll clear of the bar.
                            int requiredBottom = baseBottom + dockHeight + navBottom + extraBottom;
                            if (listView.getPaddingBottom() != requiredBottom) {
                                listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(),
                                        listView.getPaddingRight(), requiredBottom);
                            }
                        }
                    } catch (Throwable t) {
                        XLog.e("bottom search insets", t);
                    }
                    return insets;
                }
            });
            // Triggers the listener now, so the margin and padding are applied without waiting for
            // the next insets pass.
            wrap.requestApplyInsets();
            // Diagnostic log after the first layout, with the measured size and on-screen
            // position.
            wrap.post(new Runnable() {
                @Override public void run() {
                    int[] loc = new int[2];
                    wrap.getLocationOnScreen(loc);
                    XLog.i("bottom bar: vis=" + wrap.getVisibility()
                            + " w=" + wrap.getWidth() + " h=" + wrap.getHeight()
                            + " y=" + loc[1] + " rootH=" + wrap.getRootView().getHeight());
                }
            });
            XLog.i("bottom search installed");
        } catch (Throwable t) {
            XLog.e("bottom search failed", t);
        }
    }

    /**
     * Adds one global layout listener per content view. On each layout pass it syncs the bar to
     * the search state unless an animation runs; it also re-hides the anchor when not searching
     * and not in action mode.
     */
    private static void watch(final ViewGroup content, final Object fragment) {
        if (!WATCHED.add(content)) return;
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                try {
                    View bar = content.findViewWithTag(TAG);
                    if (bar == null) return;
                    long now = System.currentTimeMillis();
                    if (now < animUntil) return;
                    boolean searching = isSearching(fragment);
                    // The post-click window blocks only showing; hiding during a search still goes
                    // ahead.
                    if (!searching && now < suppressShowUntil) return;
                    if (!searching && !isInActionMode(fragment)) hideAnchor(fragment);
                    boolean shown = bar.getVisibility() == View.VISIBLE;
                    if (searching && shown) animateBar(bar, false);
                    else if (!searching && !shown) animateBar(bar, true);
                } catch (Throwable t) { /* never crash the layout pass */ }
            }
        });
    }

    /**
     * Hooks the runtime class of mSearchCallback, once per class, after its action-mode methods
     * run, for the fragment that owns the callback running. On creation the bar hides and an exit
     * listener is registered on the mode passed as the first argument. On destruction the bar
     * hides and a delayed fallback show is scheduled. The name checks use contains, so any
     * overload caught by hookAllMethods is handled.
     */
    private static void hookCallback(final Object fragment) {
        Object cb = HeaderData.field(fragment, "mSearchCallback");
        if (cb == null) return;
        synchronized (HOOKED_CALLBACKS) {
            CALLBACK_FRAGMENTS.put(cb, new WeakReference<>(fragment));
            if (!HOOKED_CALLBACKS.add(cb.getClass())) return;
        }
        XC_MethodHook h = new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                WeakReference<Object> ref;
                synchronized (HOOKED_CALLBACKS) {
                    ref = CALLBACK_FRAGMENTS.get(param.thisObject);
                }
                Object owner = ref == null ? null : ref.get();
                if (owner == null) return;
                String name = param.method.getName();
                if (name.contains("onCreateActionMode")) {
                    setBarVisible(owner, false);
                    addExitListener(owner, param.args[0]);
                } else if (name.contains("onDestroyActionMode")) {
                    setBarVisible(owner, false);
                    scheduleFallbackShow(owner);
                }
            }
        };
        try {
            // Hook the search callback's own runtime class.
            XposedBridge.hookAllMethods(cb.getClass(), "onCreateActionMode", h);
            XposedBridge.hookAllMethods(cb.getClass(), "onDestroyActionMode", h);
            XLog.i("hooked search action mode callback");
        } catch (Throwable t) {
            XLog.e("hook search callback failed", t);
        }
    }

    /**
     * Registers a miuix ActionModeAnimationListener proxy on the action mode so
     * the bar reappears once the mode's exit animation stops.
     */
    private static void addExitListener(final Object fragment, Object actionMode) {
        if (actionMode == null) return;
        synchronized (HOOKED_MODES) {
            if (!HOOKED_MODES.add(actionMode)) return;
        }
        try {
            // The interface is looked up through the mode's own class loader; if that loader lacks
            // it, the method returns without doing anything.
            ClassLoader loader = actionMode.getClass().getClassLoader();
            Class<?> listenerInterface = XposedHelpers.findClassIfExists(
                    "miuix.view.ActionModeAnimationListener", loader);
            if (listenerInterface == null) return;
            Object listener = Proxy.newProxyInstance(loader,
                    new Class<?>[]{listenerInterface}, new InvocationHandler() {
                @Override public Object invoke(Object proxy, Method method, Object[] args) {
                    String name = method.getName();
                    if ("onStop".equals(name)) {
                        // A single Boolean TRUE argument is taken as the opening animation, which
                        // needs no action.
                        boolean opening = args != null && args.length == 1
                                && Boolean.TRUE.equals(args[0]);
                        XLog.i("action mode onStop opening=" + opening
                                + " inMode=" + HeaderData.field(fragment, "mIsInActionMode"));
                        if (opening) return null;
                        // Defer past this dispatch for a settled action-mode state.
                        MAIN.post(new Runnable() {
                            @Override public void run() {
                                if (!isInActionMode(fragment) && isResumed(fragment))
                                    setBarVisible(fragment, true);
                            }
                        });
                        return null;
                    }
                    // equals, hashCode and toString are answered by identity, so the proxy behaves
                    // consistently in the mode's listener collections.
                    if ("equals".equals(name)) return proxy == (args != null ? args[0] : null);
                    if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                    if ("toString".equals(name)) return "iLayoutSettings-search-animation";
                    return null;
                }
            });
            // getMethod finds only public methods; any lookup or invoke failure is logged as a
            // warning.
            Method add = actionMode.getClass().getMethod(
                    "addAnimationListener", listenerInterface);
            add.setAccessible(true);
            add.invoke(actionMode, listener);
            XLog.i("search exit listener installed");
        } catch (Throwable t) {
            XLog.w("search exit listener failed: " + t);
        }
    }

    /** Shows the bar again shortly after the search is left, unless an action mode is still active. */
    private static void scheduleFallbackShow(final Object fragment) {
        try {
            Activity a = activity(fragment);
            View root = a == null ? null : a.findViewById(android.R.id.content);
            if (root == null) return;
            // After 700 ms the action-mode and resumed state is checked again when the runnable
            // runs, not when it was posted.
            root.postDelayed(new Runnable() {
                @Override public void run() {
                    if (!isInActionMode(fragment) && isResumed(fragment))
                        setBarVisible(fragment, true);
                }
            }, 700L);
        } catch (Throwable t) {
            XLog.w("search exit fallback failed: " + t);
        }
    }

    /**
     * Prefers the fragment's current anchor and falls back to sAnchor. GONE is set only when
     * needed, to avoid a redundant visibility change.
     */
    private static void hideAnchor(Object fragment) {
        try {
            Object value = HeaderData.field(fragment, "mAnchorView");
            View anchor = value instanceof View ? (View) value : sAnchor;
            if (anchor == null) return;
            if (anchor.getVisibility() != View.GONE) anchor.setVisibility(View.GONE);
        } catch (Throwable ignored) {}
    }

    /**
     * False unless the field holds Boolean true, so a missing or odd value counts as not in action
     * mode.
     */
    private static boolean isInActionMode(Object fragment) {
        Object state = HeaderData.field(fragment, "mIsInActionMode");
        return state instanceof Boolean && (Boolean) state;
    }

    /**
     * Defaults to true when getActivity-style reflection fails or the result isn't a Boolean, so
     * an unreadable state never blocks showing the bar.
     */
    private static boolean isResumed(Object fragment) {
        try {
            Object value = fragment.getClass().getMethod("isResumed").invoke(fragment);
            return !(value instanceof Boolean) || (Boolean) value;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Always re-hides the anchor. A show request for a bar already fully visible and at rest is
     * skipped, so it doesn't restart from zero alpha.
     */
    private static void setBarVisible(Object fragment, boolean show) {
        try {
            Activity activity = activity(fragment);
            if (activity == null) return;
            hideAnchor(fragment);
            ViewGroup content = activity.findViewById(android.R.id.content);
            View bar = content == null ? null : content.findViewWithTag(TAG);
            if (bar == null) return;
            if (show && bar.getVisibility() == View.VISIBLE && bar.getAlpha() >= 1f
                    && bar.getTranslationY() == 0f) return;
            animateBar(bar, show);
        } catch (Throwable ignored) {}
    }

    /**
     * Show starts 28dp lower, transparent, at 96% scale and decelerates to rest. Hide rises 28dp,
     * fades and accelerates, then turns GONE. animUntil blocks other paths for ANIM_MS and is
     * reset to 0 by the end action. On failure the bar jumps straight to its final state.
     */
    private static void animateBar(final View wrap, boolean show) {
        if (wrap == null) return;
        try {
            // Hiding a bar that is already hidden does nothing.
            if (!show && wrap.getVisibility() != View.VISIBLE) return;
            // End actions run only when an animation ends normally, so cancelling here stops a
            // pending hide from later turning the bar GONE.
            wrap.animate().cancel();
            final float lift = dp(wrap.getContext(), 28);
            animUntil = System.currentTimeMillis() + ANIM_MS;
            if (show) {
                wrap.setVisibility(View.VISIBLE);
                wrap.setTranslationY(lift);
                wrap.setAlpha(0f);
                wrap.setScaleX(0.96f);
                wrap.setScaleY(0.96f);
                wrap.animate()
                        .translationY(0f)
                        .alpha(1f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(ANIM_MS)
                        .setInterpolator(new DecelerateInterpolator(1.6f))
                        .withEndAction(new Runnable() {
                            @Override public void run() {
                                clearBarTransforms(wrap);
                                animUntil = 0L;
                            }
                        })
                        .start();
            } else {
                wrap.animate()
                        .translationY(-lift)
                        .alpha(0f)
                        .scaleX(0.96f)
                        .scaleY(0.96f)
                        .setDuration(ANIM_MS)
                        .setInterpolator(new AccelerateInterpolator(1.4f))
                        .withEndAction(new Runnable() {
                            @Override public void run() {
                                clearBarTransforms(wrap);
                                wrap.setVisibility(View.GONE);
                                animUntil = 0L;
                            }
                        })
                        .start();
            }
        } catch (Throwable t) {
            XLog.w("search bar animation failed: " + t);
            wrap.setVisibility(show ? View.VISIBLE : View.GONE);
            clearBarTransforms(wrap);
            animUntil = 0L;
        }
    }

    private static void clearBarTransforms(View view) {
        try {
            view.setTranslationY(0f);
            view.setAlpha(1f);
            view.setScaleX(1f);
            view.setScaleY(1f);
        } catch (Throwable ignored) {}
    }

    /**
     * Prefers the mIsInActionMode Boolean. Otherwise any of the named Settings views that is
     * visible with a positive height counts as searching; getIdentifier returns 0 for a name it
     * can't find.
     */
    @SuppressWarnings("deprecation")
    private static boolean isSearching(Object fragment) {
        Object mode = HeaderData.field(fragment, "mIsInActionMode");
        if (mode instanceof Boolean) return (Boolean) mode;
        try {
            View root = rootView(fragment);
            if (root == null) return false;
            // Fall back to visible search views of the Settings app.
            String[] ids = {"search_result_ll", "search_action_mode", "search_mode_stub"};
            for (String name : ids) {
                int id = root.getResources()
                        .getIdentifier(name, "id", "com.android.settings");
                View view = id == 0 ? null : root.findViewById(id);
                if (view != null && view.getVisibility() == View.VISIBLE
                        && view.getHeight() > 0) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Calls getView by reflection and returns null on any failure or a non-View result.
     */
    private static View rootView(Object fragment) {
        try {
            Object root = fragment.getClass().getMethod("getView").invoke(fragment);
            return root instanceof View ? (View) root : null;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Invokes the first public one-argument startActionMode whose parameter type accepts the
     * search callback.
     */
    private static void startSearch(Object fragment, Activity activity) {
        try {
            Object callback = HeaderData.field(fragment, "mSearchCallback");
            if (callback == null) return;
            for (Method method : fragment.getClass().getMethods()) {
                if (!method.getName().equals("startActionMode")
                        || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(callback)) continue;
                method.setAccessible(true);
                method.invoke(fragment, callback);
                XLog.i("started search via startActionMode");
                return;
            }
        } catch (Throwable t) {
            XLog.e("startActionMode fallback failed", t);
        }
    }

    /**
     * Retries every 35 ms until the search input is attached. It stops quietly if this bar was
     * replaced or detached. It gives up with the unavailable notice at attempt 9, about 315 ms
     * after the first try, or from attempt 3, 105 ms in, if the search still hasn't started.
     */
    private static void fillDictation(final Object fragment, final View wrap,
                                      final String query, final int attempt) {
        if (sWrap != wrap || !wrap.isAttachedToWindow()) return;
        if (isSearching(fragment)) {
            Object value = HeaderData.field(fragment, "mSearchInput");
            if (value instanceof EditText) {
                EditText input = (EditText) value;
                if (input.isAttachedToWindow()) {
                    input.setText(query);
                    // Places the cursor after the inserted text.
                    input.setSelection(input.length());
                    XLog.i("native search received voice input");
                    return;
                }
            }
        }
        if (attempt >= 9 || (attempt >= 3 && !isSearching(fragment))) {
            Activity a = activity(fragment);
            if (a != null) SearchDictation.showUnavailable(a);
            return;
        }
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                fillDictation(fragment, wrap, query, attempt + 1);
            }
        }, 35L);
    }

    /**
     * Builds a horizontal row: a weighted search area with glyph and label, then a fixed 48dp mic
     * button. The ink colour depends on dark mode.
     */
    private static View searchControls(Activity activity, String label,
                                       View.OnClickListener onSearch,
                                       View.OnClickListener onDictate) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.HORIZONTAL);
        int ink = UiTweaks.isDarkMode(activity) ? 0xFFE4E4E8 : 0xFF606169;

        LinearLayout search = new LinearLayout(activity);
        search.setOrientation(LinearLayout.HORIZONTAL);
        search.setGravity(Gravity.CENTER_VERTICAL);
        search.setPaddingRelative(dp(activity, 19), 0, dp(activity, 5), 0);
        search.setOnClickListener(onSearch);
        search.setFocusable(true);
        search.setContentDescription(label);
        search.addView(new SearchGlyph(activity, false, ink),
                new LinearLayout.LayoutParams(dp(activity, 21), dp(activity, 21)));
        TextView title = new TextView(activity);
        title.setText(label);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        title.setTextColor(ink);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER_VERTICAL);
        // The label is skipped by accessibility because its parent already carries the same
        // content description.
        title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleParams.setMarginStart(dp(activity, 9));
        search.addView(title, titleParams);
        // Zero width with weight 1 gives the search area all the space the mic doesn't take.
        root.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        FrameLayout mic = new FrameLayout(activity);
        mic.setFocusable(true);
        mic.setOnClickListener(onDictate);
        mic.setContentDescription(SearchDictation.isRussian(activity)
                ? "Голосовой поиск" : "Voice search");
        mic.addView(new SearchGlyph(activity, true, ink), new FrameLayout.LayoutParams(
                dp(activity, 21), dp(activity, 21), Gravity.CENTER));
        LinearLayout.LayoutParams micParams = new LinearLayout.LayoutParams(dp(activity, 48),
                ViewGroup.LayoutParams.MATCH_PARENT);
        micParams.setMarginEnd(dp(activity, 6));
        root.addView(mic, micParams);
        return root;
    }

    /**
     * Tries getActivity by reflection, then falls back to an mContext field that holds an
     * Activity; otherwise returns null.
     */
    private static Activity activity(Object fragment) {
        try {
            Object activity = fragment.getClass().getMethod("getActivity").invoke(fragment);
            if (activity instanceof Activity) return (Activity) activity;
        } catch (Throwable ignored) {}
        Object context = HeaderData.field(fragment, "mContext");
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * Rounds dp times density, e.g. 8dp at density 2.75 → 22 px.
     */
    private static int dp(Context c, float dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }
}
