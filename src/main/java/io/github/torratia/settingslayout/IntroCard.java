/*
 * Adds a rounded intro card, with an icon, the page title in bold and a short description, above a
 * fragment's list view by placing it in the list's FrameLayout parent. attach reaches the fragment
 * only through reflection. It finds the activity and the list, and retries later if the list has
 * no FrameLayout parent yet. It then builds the card, pads the list so its first row starts below
 * the card, and shifts the card up as the list scrolls, from just below an action bar that overlays
 * the list. The page title picks the icon and the text
 * by substring match against two keyword tables, and the first match wins. A tag on the card keeps
 * repeated attach calls from adding a second card.
 */
package io.github.torratia.settingslayout;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds only static members; the private constructor blocks instances.
 */
final class IntroCard {

    /**
     * Set on the card and searched for in the container, so a card that is already present can be
     * detected.
     */
    private static final String TAG = "ios_intro_card";

    /**
     * Pairs of a title keyword and a drawable resource name. pageIcon takes the first keyword
     * contained anywhere in the title, so order matters: an earlier entry wins over a later one
     * that also matches. Several keywords share one icon name.
     */
    private static final String[][] PAGE_ICONS = {
            {"\u901a\u7528", "ic_other_advanced_settings"},
            {"\u66f4\u591a\u8bbe\u7f6e", "ic_other_advanced_settings"},
            {"\u5916\u89c2", "ic_display_settings"},
            {"\u663e\u793a", "ic_display_settings"},
            {"\u58f0\u97f3", "ic_sound_settings"},
            {"\u901a\u77e5", "ic_notification_center"},
            {"\u65e0\u7ebf\u5c40\u57df\u7f51", "ic_wifi_settings"},
            {"WLAN", "ic_wifi_settings"},
            {"\u84dd\u7259", "ic_bluetooth_settings"},
            {"\u7535\u6c60", "ic_battery_settings"},
            {"VPN", "ic_vpn"},
            {"\u9690\u79c1", "ic_privacy_protection"},
            {"\u5b89\u5168", "ic_security_settings_settings"},
            {"\u9762\u5bb9", "ic_security_settings_settings"},
            {"\u65e0\u969c\u788d", "ic_accessibility_function"},
            {"\u684c\u9762", "ic_miui_home_settings"},
            {"\u4e3b\u5c4f\u5e55", "ic_miui_home_settings"},
            {"\u5899\u7eb8", "com_android_thememanager"},
            {"\u58c1\u7eb8", "com_android_thememanager"},
            {"\u5f85\u673a\u663e\u793a", "ic_unlock_set_settings"},
            {"\u9501\u5c4f", "ic_unlock_set_settings"},
            {"\u70ed\u70b9", "ic_portable_wlan_hotspot_settings"},
            {"\u8702\u7a9d", "ic_settings_dualsim"},
            {"\u5e94\u7528", "ic_system_app_settings"},
            {"\u5173\u4e8e\u8bbe\u5907", "ic_my_device"},
            {"\u63a7\u5236\u4e2d\u5fc3", "ic_device_connection"},
            {"\u9694\u7a7a\u64ad\u653e", "ic_interconnection"}
    };

    /**
     * Pairs of a title keyword and the card's body text, matched the same way as PAGE_ICONS: the
     * first entry whose keyword is a substring of the title wins. A title with no match gets a
     * generated sentence that embeds the title itself.
     */
    private static final String[][] PAGE_DESCRIPTIONS = {
            {"\u901a\u7528", "\u7ba1\u7406\u8bbe\u5907\u7684\u6574\u4f53\u8bbe\u7f6e\u548c\u504f\u597d\u8bbe\u7f6e\uff0c\u4f8b\u5982\u8f6f\u4ef6\u66f4\u65b0\u3001\u8bbe\u5907\u8bed\u8a00\u3001\u8f66\u8f7d\u3001\u9694\u7a7a\u6295\u9001\u7b49\u3002"},
            {"\u5916\u89c2", "\u8c03\u6574\u5c4f\u5e55\u4eae\u5ea6\u3001\u8272\u5f69\u3001\u5237\u65b0\u7387\u548c\u663e\u793a\u6548\u679c\u3002"},
            {"\u663e\u793a", "\u8c03\u6574\u5c4f\u5e55\u4eae\u5ea6\u3001\u8272\u5f69\u3001\u5237\u65b0\u7387\u548c\u663e\u793a\u6548\u679c\u3002"},
            {"\u58f0\u97f3", "\u7ba1\u7406\u94c3\u58f0\u3001\u901a\u77e5\u97f3\u3001\u5a92\u4f53\u97f3\u91cf\u548c\u89e6\u611f\u53cd\u9988\u3002"},
            {"\u901a\u77e5", "\u7ba1\u7406\u901a\u77e5\u63d0\u9192\u65b9\u5f0f\u3001\u72b6\u6001\u680f\u548c\u63a7\u5236\u4e2d\u5fc3\u663e\u793a\u3002"},
            {"\u65e0\u7ebf\u5c40\u57df\u7f51", "\u8fde\u63a5\u65e0\u7ebf\u7f51\u7edc\uff0c\u7ba1\u7406\u5df2\u4fdd\u5b58\u7684\u7f51\u7edc\u548c\u7f51\u7edc\u504f\u597d\u3002"},
            {"WLAN", "\u8fde\u63a5\u65e0\u7ebf\u7f51\u7edc\uff0c\u7ba1\u7406\u5df2\u4fdd\u5b58\u7684\u7f51\u7edc\u548c\u7f51\u7edc\u504f\u597d\u3002"},
            {"\u84dd\u7259", "\u8fde\u63a5\u548c\u7ba1\u7406\u84dd\u7259\u8bbe\u5907\uff0c\u67e5\u770b\u5df2\u914d\u5bf9\u8bbe\u5907\u3002"},
            {"\u7535\u6c60", "\u67e5\u770b\u7535\u91cf\u4f7f\u7528\u60c5\u51b5\uff0c\u7ba1\u7406\u7701\u7535\u4e0e\u5145\u7535\u8bbe\u7f6e\u3002"},
            {"VPN", "\u914d\u7f6e\u548c\u7ba1\u7406\u865a\u62df\u4e13\u7528\u7f51\u7edc\u8fde\u63a5\u3002"},
            {"\u9690\u79c1", "\u63a7\u5236\u5e94\u7528\u6743\u9650\u3001\u654f\u611f\u4fe1\u606f\u8bbf\u95ee\u548c\u9690\u79c1\u4fdd\u62a4\u3002"},
            {"\u5b89\u5168", "\u7ba1\u7406\u9501\u5c4f\u5bc6\u7801\u3001\u6307\u7eb9\u3001\u9762\u90e8\u8bc6\u522b\u548c\u5b89\u5168\u8bbe\u7f6e\u3002"},
            {"\u9762\u5bb9", "\u7ba1\u7406\u9501\u5c4f\u5bc6\u7801\u3001\u6307\u7eb9\u3001\u9762\u90e8\u8bc6\u522b\u548c\u5b89\u5168\u8bbe\u7f6e\u3002"},
            {"\u65e0\u969c\u788d", "\u4e3a\u89c6\u529b\u3001\u542c\u529b\u3001\u884c\u52a8\u4e0d\u4fbf\u7b49\u63d0\u4f9b\u8f85\u52a9\u529f\u80fd\u3002"},
            {"\u684c\u9762", "\u8bbe\u7f6e\u4e3b\u5c4f\u5e55\u5e03\u5c40\u3001\u56fe\u6807\u6837\u5f0f\u548c\u52a8\u753b\u6548\u679c\u3002"},
            {"\u4e3b\u5c4f\u5e55", "\u8bbe\u7f6e\u4e3b\u5c4f\u5e55\u5e03\u5c40\u3001\u56fe\u6807\u6837\u5f0f\u548c\u52a8\u753b\u6548\u679c\u3002"},
            {"\u5899\u7eb8", "\u9009\u62e9\u58c1\u7eb8\u3001\u4e3b\u9898\u548c\u4e2a\u6027\u5316\u5916\u89c2\u3002"},
            {"\u58c1\u7eb8", "\u9009\u62e9\u58c1\u7eb8\u3001\u4e3b\u9898\u548c\u4e2a\u6027\u5316\u5916\u89c2\u3002"},
            {"\u5f85\u673a\u663e\u793a", "\u8bbe\u7f6e\u9501\u5c4f\u65f6\u7684\u663e\u793a\u5185\u5bb9\uff0c\u4f8b\u5982\u606f\u5c4f\u663e\u793a\u3001\u901a\u77e5\u548c\u5feb\u6377\u529f\u80fd\u3002"},
            {"\u9501\u5c4f", "\u8bbe\u7f6e\u9501\u5c4f\u65f6\u7684\u663e\u793a\u5185\u5bb9\uff0c\u4f8b\u5982\u606f\u5c4f\u663e\u793a\u3001\u901a\u77e5\u548c\u5feb\u6377\u529f\u80fd\u3002"},
            {"\u70ed\u70b9", "\u5171\u4eab\u7f51\u7edc\u7ed9\u5176\u5b83\u8bbe\u5907\uff0c\u8bbe\u7f6e\u70ed\u70b9\u540d\u79f0\u548c\u5bc6\u7801\u3002"},
            {"\u8702\u7a9d", "\u7ba1\u7406\u79fb\u52a8\u7f51\u7edc\u3001\u53cc\u5361\u548c\u6d41\u91cf\u4f7f\u7528\u3002"},
            {"\u5e94\u7528", "\u7ba1\u7406\u5df2\u5b89\u88c5\u5e94\u7528\u3001\u9ed8\u8ba4\u5e94\u7528\u548c\u5e94\u7528\u6743\u9650\u3002"},
            {"\u5173\u4e8e\u8bbe\u5907", "\u67e5\u770b\u8bbe\u5907\u578b\u53f7\u3001\u7cfb\u7edf\u7248\u672c\u548c\u786c\u4ef6\u4fe1\u606f\u3002"},
            {"\u63a7\u5236\u4e2d\u5fc3", "\u9009\u62e9\u63a7\u5236\u4e2d\u5fc3\u663e\u793a\u54ea\u4e9b\u5feb\u6377\u5f00\u5173\uff0c\u4ee5\u53ca\u5b83\u4eec\u7684\u6392\u5217\u65b9\u5f0f\u3002"},
            {"\u9694\u7a7a\u64ad\u653e", "\u8bbe\u7f6e\u6295\u5c4f\u3001\u4e92\u4f20\u548c\u8de8\u8bbe\u5907\u534f\u540c\u7684\u76f8\u5173\u9009\u9879\u3002"}
    };

    private IntroCard() {
    }

    /**
     * May be called repeatedly for the same fragment, both by callers and by its own delayed
     * retries. Every exception inside is caught and logged, so a failure never reaches the caller.
     */
    static void attach(Object fragment) {
        if (fragment == null) {
            return;
        }

        try {
            // Fragments that AboutIos reports as about pages never get a card.
            if (AboutIos.isAboutFragment(fragment)) {
                return;
            }

            // Without a live activity there is no title or context to build the card from, so a
            // finishing activity is skipped too.
            Activity activity = activityOf(fragment);
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // getListView is looked up on the fragment's class and its superclasses, so the
            // fragment needs no particular static type; a missing method yields null and ends the
            // call here.
            Object listObject = call(fragment, "getListView");
            if (!(listObject instanceof View)) {
                return;
            }

            View listView = (View) listObject;
            ViewParent parent = listView.getParent();

            if (!(parent instanceof FrameLayout)) {
                // The list may not be placed in its container yet; retry a few times.
                Integer retry = RETRIES.get(fragment);
                // RETRIES counts attempts per fragment. With count limited to below 8 and a 120 ms
                // delay, there are at most 8 retries, the last about 960 ms after the first call;
                // after that a warning is logged and attach gives up.
                int count = retry == null ? 0 : retry;

                if (count < 8) {
                    RETRIES.put(fragment, count + 1);
                    // The retry re-enters attach from the top, so the activity, the list and the
                    // title are all read again.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            attach(fragment);
                        }
                    }, 120L);
                } else {
                    XLog.w("intro card: parent is not a FrameLayout, skipped");
                }
                return;
            }

            FrameLayout container = (FrameLayout) parent;
            // A card carrying TAG means an earlier call already succeeded for this container.
            if (container.findViewWithTag(TAG) != null) {
                return;
            }

            CharSequence titleValue = activity.getTitle();
            final String title = titleValue == null
                    ? ""
                    : titleValue.toString().trim();

            // The title drives both the icon and the text, so a blank title produces no card.
            if (title.length() == 0) {
                return;
            }

            final View card = buildCard(activity, title);
            card.setTag(TAG);

            // Full width minus 12dp on each side, with its height taken from the content;
            // FrameLayout's default gravity puts it at the top-left of the container.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            params.leftMargin = dp(activity, 12);
            params.rightMargin = dp(activity, 12);
            params.topMargin = dp(activity, 8);

            // Added after the list, so the card is drawn on top of it in the same FrameLayout.
            container.addView(card, params);

            // Read before any change, so the new top padding is the list's own padding plus the
            // card and does not build on itself.
            final int originalTopPadding = listView.getPaddingTop();
            final int extraGap = dp(activity, 12);

            // getHeight returns 0 until the card has been laid out, so the read is deferred with
            // post. Example at density 3 with a 200 px card: gap 36 px, original padding 0, new
            // top padding 236 px.
            card.post(new Runnable() {
                @Override
                public void run() {
                    listView.setPadding(
                            listView.getPaddingLeft(),
                            originalTopPadding + card.getHeight() + extraGap,
                            listView.getPaddingRight(),
                            listView.getPaddingBottom()
                    );
                }
            });

            // Scroll the card away together with the list content, starting below the action bar
            // when the bar overlays the list's frame; each layout pass places it again, as the bar
            // settles.
            final View bar = SubPageTopBar.appBarOf(activity, activity.getWindow().getDecorView());
            class Placer implements ViewTreeObserver.OnScrollChangedListener,
                    ViewTreeObserver.OnGlobalLayoutListener {
                @Override
                public void onScrollChanged() {
                    try {
                        // The offset is in pixels. If the method is not found, call returns null,
                        // the unboxing throws, and the catch leaves the card where it was.
                        int offset = (Integer) call(listView, "computeVerticalScrollOffset");
                        // Clamps the offset to 0 through card height plus gap. With a 200 px card
                        // and a 36 px gap, offset 100 moves the card up 100 px, while offset 500
                        // stops at 236 px, fully past the top margin area.
                        float shift = Math.min(Math.max(offset, 0), card.getHeight() + extraGap);
                        card.setTranslationY(SubPageTopBar.overlapUnderBar(bar, container) - shift);
                    } catch (Throwable ignored) {
                    }
                }

                @Override
                public void onGlobalLayout() {
                    onScrollChanged();
                }
            }
            Placer placer = new Placer();
            listView.getViewTreeObserver().addOnScrollChangedListener(placer);
            listView.getViewTreeObserver().addOnGlobalLayoutListener(placer);

            XLog.i("intro card added: " + title);
        } catch (Throwable error) {
            XLog.e("intro card failed", error);
        }
    }

    /**
     * Builds a vertical stack of a 62dp icon, a 26sp bold title and a 14sp body on a 16dp-rounded
     * background. The background, title and body colors switch on UiTweaks.isDarkMode.
     */
    private static View buildCard(Activity activity, String title) {
        boolean night = UiTweaks.isDarkMode(activity);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);

        GradientDrawable background = new GradientDrawable();
        background.setColor(night ? 0xFF1C1C1E : Color.WHITE);
        background.setCornerRadius(dp(activity, 16));

        root.setBackground(background);
        // With the GradientDrawable as background, clipping to the outline keeps children inside
        // the rounded corners.
        root.setClipToOutline(true);

        int padding = dp(activity, 18);
        root.setPadding(padding, padding, padding, padding);

        ImageView icon = new ImageView(activity);
        int iconSize = dp(activity, 62);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // When no drawable is found, the ImageView stays empty but still takes its 62dp square.
        Drawable image = pageIcon(activity, title);
        if (image != null) {
            icon.setImageDrawable(image);
        }

        root.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(night ? Color.WHITE : Color.BLACK);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleParams.topMargin = dp(activity, 12);

        root.addView(titleView, titleParams);

        TextView body = new TextView(activity);
        body.setText(description(activity, title));
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        body.setTextColor(night ? 0xFF98989F : 0xFF8E8E93);
        // Adds 3dp between lines; the multiplier of 1.0 keeps the font's normal line height.
        body.setLineSpacing(dp(activity, 3), 1.0f);

        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        bodyParams.topMargin = dp(activity, 6);

        root.addView(body, bodyParams);

        return root;
    }

    /**
     * Scans PAGE_DESCRIPTIONS in order and returns the first match; no match falls through to the
     * generated sentence.
     */
    private static String description(Activity activity, String title) {
        for (String[] item : PAGE_DESCRIPTIONS) {
            if (title.contains(item[0])) {
                return item[1];
            }
        }
        return "\u7ba1\u7406\u4e0e\u201c" + title + "\u201d\u76f8\u5173\u7684\u8bbe\u7f6e\u548c\u504f\u597d\u3002";
    }

    /**
     * Resolves a drawable name by first keyword match, falling back to a default name.
     * getIdentifier returns 0 when the name does not exist in the com.android.settings package,
     * and then null is returned. Any exception also yields null, leaving the icon empty.
     */
    private static Drawable pageIcon(Activity activity, String title) {
        try {
            Resources resources = activity.getResources();
            String iconName = null;

            for (String[] item : PAGE_ICONS) {
                if (title.contains(item[0])) {
                    iconName = item[1];
                    break;
                }
            }

            if (iconName == null) {
                iconName = "ic_other_advanced_settings";
            }

            // The lookup goes through the activity's own Resources, so it succeeds only for names
            // those Resources can resolve.
            int id = resources.getIdentifier(iconName, "drawable", "com.android.settings");

            if (id != 0) {
                return resources.getDrawable(id, activity.getTheme());
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Tries the public getActivity first; getMethod also finds inherited public methods. If that
     * fails or returns a non-Activity, it falls back to the fragment's mContext value as read by
     * HeaderData.field, and returns null if that is not an Activity either.
     */
    private static Activity activityOf(Object fragment) {
        try {
            Method method = fragment.getClass().getMethod("getActivity");
            Object value = method.invoke(fragment);
            if (value instanceof Activity) {
                return (Activity) value;
            }
        } catch (Throwable ignored) {
        }

        Object context = HeaderData.field(fragment, "mContext");
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * Walks from the runtime class up through its superclasses and invokes the first declared
     * method with a matching name and parameter count, ignoring parameter types. setAccessible
     * lets private and protected methods run. A failed invocation returns null without trying
     * other overloads, so callers cannot tell "not found" from "failed" or from a null result.
     */
    private static Object call(Object target, String name, Object... arguments) {
        if (target == null) {
            return null;
        }

        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target, arguments);
                    } catch (Throwable ignored) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Converts dp to pixels with rounding; for example, 12dp at density 2.75 gives 33 px.
     */
    private static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Weak keys let a fragment's retry count be dropped once the fragment is no longer strongly
     * reachable elsewhere.
     */
    private static final Map<Object, Integer> RETRIES = new WeakHashMap<>();
}
