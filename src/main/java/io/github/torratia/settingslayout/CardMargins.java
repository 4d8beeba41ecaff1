/*
 * Changes card decorations on the settings home list in two ways. After the fragment's
 * small-screen margin update, apply records the fragment's list in a weak set. On new enough SDKs
 * it also pushes start and end margins from dimen resources into each card decoration of that
 * list. Separately, a getItemOffsets hook on the decoration class enlarges the bottom offset
 * between certain adjacent groups. It acts only on lists apply has recorded, so spacing changes
 * begin after the first margin update.
 */
package io.github.torratia.settingslayout;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

/**
 * Боковые отступы карточек на главном экране настроек и увеличенный
 * промежуток между группами карточек.
 *
 * После updateCardGroupMarginForSmallScreen у живого CardItemDecoration
 * выставляются оба отступа, start и end, из dimen-ресурсов Settings.
 */
final class CardMargins {
    /**
     * Used as a weak set of list views seen by apply; the offsets hook uses it to tell the home
     * list from other lists that use the same decoration class.
     */
    private static final WeakHashMap<View, Boolean> HOME_LISTS =
            new WeakHashMap<View, Boolean>();

    private CardMargins() {}

    static void install(ClassLoader cl) {
        Class<?> fragment = XposedHelpers.findClassIfExists(
                "com.android.settings.SettingsFragment", cl);
        if (fragment == null) {
            XLog.w("SettingsFragment not found, card margins stay native");
            return;
        }
        // Installed before the margin hook and independent of it; it returns quietly if the
        // decoration class is missing.
        installHomeSpacing(cl);
        try {
            XposedBridge.hookAllMethods(fragment,
                    "updateCardGroupMarginForSmallScreen",
                    new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam p) {
                            try {
                                apply(p.thisObject);
                            } catch (Throwable t) {
                                XLog.e("card margin hook failed", t);
                            }
                        }
                    });
            XLog.i("hooked updateCardGroupMarginForSmallScreen");
        } catch (Throwable t) {
            XLog.w("card margin hook not installed: " + t);
        }
    }

    static void apply(Object fragment) {
        Object listObject = HeaderData.field(fragment, "mListView");
        if (!(listObject instanceof View)) return;
        View list = (View) listObject;
        // Recorded before the SDK check, so the group gap hook acts on the home list on every SDK
        // even though margins stay native on older ones.
        HOME_LISTS.put(list, Boolean.TRUE);

        // Боковые отступы меняем только начиная с SDK 37.
        if (Build.VERSION.SDK_INT < 37) return;

        Resources res = list.getContext().getResources();
        // Each side falls back to the shared horizontal dimen on its own. For example, start 0,
        // end 16 and fallback 12 give 12/16.
        int start = dimen(res, "miuix_recyclerview_card_group_margin_start");
        int end = dimen(res, "miuix_recyclerview_card_group_margin_end");
        int fallback = dimen(res, "card_group_margin_horizontal");
        if (start <= 0) start = fallback;
        if (end <= 0) end = fallback;
        if (start <= 0 && end <= 0) return;

        // Any decoration whose class name ends with CardItemDecoration is updated, including
        // subclasses; a failed count lookup gives 0 and skips the loop.
        for (int i = 0, n = decorationCount(list); i < n; i++) {
            Object decoration = decorationAt(list, i);
            if (decoration == null || !decoration.getClass().getName()
                    .endsWith("CardItemDecoration")) continue;
            boolean startSet = callInt(decoration, "setCardMarginStart", start);
            boolean endSet = callInt(decoration, "setCardMarginEnd", end);
            // Logs when at least one of the two setters was found and invoked on this decoration.
            if (startSet || endSet) {
                XLog.i("card margins started/ended at "
                        + start + "/" + end);
            }
        }
        list.invalidate();
    }

    private static void installHomeSpacing(ClassLoader cl) {
        Class<?> decoration = XposedHelpers.findClassIfExists(
                "miuix.recyclerview.card.CardItemDecoration", cl);
        if (decoration == null) return;
        XposedBridge.hookAllMethods(decoration, "getItemOffsets",
                new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam p) {
                        try {
                            Object[] args = p.args;
                            // Acts only on the four-argument form whose first three arguments are
                            // a Rect, the item view and a list recorded by apply.
                            if (args.length != 4
                                    || !(args[0] instanceof Rect)
                                    || !(args[1] instanceof View)
                                    || !(args[2] instanceof View)
                                    || !HOME_LISTS.containsKey(args[2])) {
                                return;
                            }
                            View list = (View) args[2];
                            Object adapter = XposedHelpers.callMethod(list,
                                    "getAdapter");
                            if (adapter == null) return;
                            int position = (Integer) XposedHelpers.callMethod(
                                    list, "getChildAdapterPosition",
                                    args[1]);
                            int count = (Integer) XposedHelpers.callMethod(
                                    adapter, "getItemCount");
                            // A following item is required, because the decision also depends on
                            // the next position's group type.
                            if (position < 0 || position + 1 >= count) return;
                            int type = (Integer) XposedHelpers.callMethod(
                                    adapter, "getItemViewGroupType", position);
                            // Only these group type pairs get extra space: the current item 1 or 4
                            // followed by 1 or 2. The values are taken from the adapter as they
                            // stand.
                            if (type != 1 && type != 4) return;
                            int nextType = (Integer) XposedHelpers.callMethod(
                                    adapter, "getItemViewGroupType",
                                    position + 1);
                            if (nextType != 1 && nextType != 2) return;
                            Object marginTop = HeaderData.field(p.thisObject,
                                    "mCardMarginTop");
                            Object paddingBottom = HeaderData.field(p.thisObject,
                                    "mCardPaddingBottom");
                            if (!(marginTop instanceof Integer)
                                    || !(paddingBottom instanceof Integer)) return;
                            Rect offsets = (Rect) args[0];
                            // The target gap is 36 dp; at density 2.75 this rounds to 99 px.
                            int desired = Math.round(36
                                    * list.getResources().getDisplayMetrics()
                                    .density);
                            // For example, a desired 99, current bottom 20, mCardMarginTop 30 and
                            // mCardPaddingBottom 10 give 99 - 40 = 59, so bottom becomes 79.
                            offsets.bottom += CardGroupGap.extra(desired,
                                    offsets.bottom, (Integer) marginTop,
                                    (Integer) paddingBottom);
                        } catch (Throwable ignored) {
                            // Home offset is cosmetic.
                        }
                    }
                });
    }

    /**
     * Looks the name up among the settings package's dimens; a missing name or any failure gives
     * 0, which apply treats as unset.
     */
    private static int dimen(Resources res, String name) {
        try {
            int id = res.getIdentifier(name, "dimen",
                    "com.android.settings");
            return id == 0 ? 0 : res.getDimensionPixelSize(id);
        } catch (Throwable t) {
            return 0;
        }
    }

    private static int decorationCount(View list) {
        try {
            Object count = list.getClass()
                    .getMethod("getItemDecorationCount").invoke(list);
            return count instanceof Integer ? (Integer) count : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Reflection lets this work on any View; a failure yields null, which apply skips like a
     * decoration of another class.
     */
    private static Object decorationAt(View list, int index) {
        try {
            return list.getClass()
                    .getMethod("getItemDecorationAt", int.class)
                    .invoke(list, index);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Searches from the runtime class up through its superclasses, so inherited and non-public
     * setters are found. Returns true once one is invoked, and false when no class declares it or
     * the call throws.
     */
    private static boolean callInt(Object subject, String name, int value) {
        try {
            Class<?> type = subject.getClass();
            while (type != null) {
                try {
                    Method method = type.getDeclaredMethod(name, int.class);
                    method.setAccessible(true);
                    method.invoke(subject, value);
                    return true;
                } catch (NoSuchMethodException ignored) {
                    type = type.getSuperclass();
                }
            }
        } catch (Throwable ignored) {
            // A failed reflective call counts as "setter not called".
        }
        return false;
    }
}
