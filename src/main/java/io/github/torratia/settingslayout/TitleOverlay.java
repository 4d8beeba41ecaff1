/*
 * Hooks every onResume of the Activity class loaded through the given class loader and, after each
 * resume and the window's pending work, puts a centered TextView title into the Settings
 * action_bar_container when no visible CollapseTitle is found, and takes it away again once one
 * is. The title comes from the activity title, then the support action bar
 * title read by reflection, then the activity's simple class name. The overlay carries a tag, so
 * later resumes find it and only update its text instead of stacking new views. Reflection
 * failures are swallowed, leaving the page unchanged.
 */
package io.github.torratia.settingslayout;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Method;

/**
 * 非 MiuiSettings 本体的页面兜底: Activity.onResume 后, 若检测不到原生标题, 就把标题作为覆盖文本挂到
 * action_bar_container 上, 没有标题的页不画.
 */
final class TitleOverlay {

    private static final String TAG = "ios_title_overlay";

    private TitleOverlay() {}

    static void install(ClassLoader cl) {
        try {
            Class<?> activityCls = Class.forName("android.app.Activity", false, cl);
            // hookAllMethods covers every onResume overload declared on Activity, and
            // afterHookedMethod runs once the original resume has returned.
            XposedBridge.hookAllMethods(activityCls, "onResume", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    // Any overlay failure is caught here so it never propagates out of the hooked
                    // onResume. The check is posted to run after the window's pending work: on the
                    // first resume the page is not laid out yet, so no native title has a width.
                    try {
                        final Activity activity = (Activity) param.thisObject;
                        activity.getWindow().getDecorView().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    apply(activity);
                                } catch (Throwable t) {
                                    XLog.e("title overlay failed", t);
                                }
                            }
                        });
                    } catch (Throwable t) {
                        XLog.e("title overlay failed", t);
                    }
                }
            });
            XLog.i("hooked Activity.onResume (title overlay)");
        } catch (Throwable t) {
            XLog.e("title overlay hook failed", t);
        }
    }

    private static void apply(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // 根 MiuiSettings 不需要兜底.
        if ("com.android.settings.MiuiSettings".equals(activity.getClass().getName())) {
            return;
        }
        // getIdentifier returns 0 when the settings package defines no id with this name, and then
        // nothing is drawn.
        int actionBarId = activity.getResources().getIdentifier("action_bar_container", "id", "com.android.settings");
        if (actionBarId == 0) {
            return;
        }
        View container = activity.findViewById(actionBarId);
        // The instanceof check also rejects the null returned when the activity has no such view.
        if (!(container instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) container;
        // This tag must match the one set on new overlays below; that match is what makes repeated
        // resumes reuse one view.
        View existing = group.findViewWithTag(TAG);
        if (hasNativeTitle(activity)) {
            group.removeView(existing); // 原生标题已在画, 不叠加, 已叠加的撤掉.
            return;
        }
        String title = resolveTitle(activity);
        if (title.length() == 0) {
            return;
        }
        if (existing instanceof TextView) {
            ((TextView) existing).setText(title);
            return;
        }
        TextView overlay = new TextView(activity);
        overlay.setText(title);
        overlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        overlay.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        overlay.setTextColor(primaryTextColor(activity));
        overlay.setTag(TAG);
        // These are FrameLayout params whatever the container's class; the gravity pins the text
        // to the top center.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        lp.topMargin = dp(activity, 12);
        group.addView(overlay, lp);
        XLog.i("title overlay added: " + title);
    }

    /** 原生标题(含 CollapseTitle 大标题)是否已经在画: 画了就别叠加. */
    private static boolean hasNativeTitle(Activity activity) {
        try {
            Object actionBar = call(activity, "getSupportActionBar");
            if (actionBar == null) {
                return false;
            }
            // Searches the action bar object's fields up to four levels deep (the action bar is
            // no view); a width above 0 means the title has been laid out.
            Object collapse = UiTweaks.findOfType(actionBar, "CollapseTitle", 4);
            if (collapse instanceof View && ((View) collapse).getVisibility() == View.VISIBLE
                    && ((View) collapse).getWidth() > 0) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static String resolveTitle(Activity activity) {
        CharSequence t = activity.getTitle();
        if (t != null && t.length() > 0) {
            return t.toString();
        }
        try {
            Object actionBar = call(activity, "getSupportActionBar");
            // If there is no support action bar, call returns null for both steps and the
            // class-name fallback is used.
            Object barTitle = call(actionBar, "getTitle");
            if (barTitle instanceof CharSequence && ((CharSequence) barTitle).length() > 0) {
                return barTitle.toString();
            }
        } catch (Throwable ignored) {
        }
        String name = activity.getClass().getSimpleName();
        // getSimpleName is empty for anonymous classes, and the resulting empty title makes apply
        // skip the page.
        return name == null || name.length() == 0 ? "" : name;
    }

    private static int primaryTextColor(Activity activity) {
        try {
            TypedValue tv = new TypedValue();
            // resourceId is nonzero only when the attribute resolves to a resource, such as a
            // color state list, whose default color getColor then returns; otherwise the color
            // falls back to white or black.
            if (activity.getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true)
                    && tv.resourceId != 0) {
                return activity.getResources().getColor(tv.resourceId, activity.getTheme());
            }
        } catch (Throwable ignored) {
        }
        return UiTweaks.isDarkMode(activity) ? Color.WHITE : Color.BLACK;
    }

    /** 按类简单名限深搜索子 View. */
    private static Object findOfType(Object root, String simpleName, int depth) {
        // depth counts remaining levels and the search is depth-first, so the first match in child
        // order wins.
        if (root == null || depth < 0) {
            return null;
        }
        if (root.getClass().getSimpleName().equals(simpleName)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                Object found = findOfType(group.getChildAt(i), simpleName, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Object call(Object target, String method, Object... args) {
        if (target == null) {
            return null;
        }
        // Walks the class and then its superclasses, taking the first declared method whose name
        // and argument count match; parameter types are not compared, and a failed invoke returns
        // null without trying other overloads.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (Throwable ignored) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    private static int dp(Activity activity, float dp) {
        // Rounds to whole pixels, e.g. 12 dp at density 2.75 gives round(33.0) = 33 px.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
