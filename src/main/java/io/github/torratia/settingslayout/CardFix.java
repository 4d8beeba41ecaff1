/*
 * Clears the card background and pressed layer on the header row that closes a group, and puts
 * them back when the same row view is later bound to a header that does not close a group. install
 * hooks the adapter's bind and the system drawable loader, and the two hooks cooperate through a
 * per-thread flag. The bind hook raises the flag before the original bind, clears it afterwards
 * and then fixes the bound view. The loader hook acts only while the flag is up. Both paths read
 * the adapter's header list through headerList and decide with isLastOfGroup.
 */
package io.github.torratia.settingslayout;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Снимает фон и press-слой карточки с последней строки группы в списке
 * заголовков MiuiSettings. Пока идёт onBindViewHolder такой строки,
 * loadDrawable возвращает пустой ColorDrawable для фоновых ресурсов
 * карточки; после привязки исходные drawable строки сохраняются и
 * возвращаются, когда строка снова перестаёт быть последней.
 */
final class CardFix {
    private CardFix() {}

    /**
     * Each hook catches its own failure, so either one can end up active without the other.
     */
    static void install(ClassLoader cl) {
        hookAdapter(cl);
        hookResources(cl);
    }

    /**
     * Set only between the before and after callbacks of a bind on the binding thread, so drawable
     * loads on other threads or outside a bind are never replaced.
     */
    private static final ThreadLocal<Boolean> SUPPRESS =
            new ThreadLocal<Boolean>();
    /**
     * Keeps each row view's drawables from the first time it is cleared; weak keys let row views
     * that are dropped be collected without explicit removal.
     */
    private static final Map<View, Drawable> BACKGROUNDS =
            new WeakHashMap<View, Drawable>();
    private static final Map<View, Drawable> FOREGROUNDS =
            new WeakHashMap<View, Drawable>();

    private static void hookAdapter(ClassLoader cl) {
        try {
            final Class<?> adapter = XposedHelpers.findClass(
                    "com.android.settings.MiuiSettings$HeaderAdapter", cl);
            // The holder class is looked up only so that its absence throws here and the bind hook
            // is not installed; the result is not kept.
            XposedHelpers.findClass(
                    "com.android.settings.MiuiSettings$HeaderViewHolder", cl);
            // hookAllMethods covers every overload, so both callbacks check that the second
            // argument is an Integer position before using it.
            XposedBridge.hookAllMethods(adapter, "onBindViewHolder",
                    new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam p) {
                    try {
                        // For example, with header groupIds A, A, B, binding position 1 raises the
                        // flag because the next header is in group B, while position 0 does not.
                        if (isLastRow(p.thisObject, p.args)) {
                            SUPPRESS.set(Boolean.TRUE);
                        }
                    } catch (Throwable ignored) {
                        // При ошибке просто не подавляем drawable этой строки.
                    }
                }

                @Override
                protected void afterHookedMethod(MethodHookParam p) {
                    try {
                        // Cleared first so that an exception in apply cannot leave the flag up for
                        // unrelated drawable loads on this thread.
                        SUPPRESS.remove();
                        if (p.args.length < 2
                                || !(p.args[1] instanceof Integer)) {
                            // Неожиданная сигнатура — ничего не делаем.
                            return;
                        }
                        // Runs after the original bind, so it sees the background and foreground
                        // that bind set and can save or restore them.
                        apply(p.thisObject, p.args[0],
                                ((Integer) p.args[1]).intValue());
                    } catch (Throwable t) {
                        XLog.e("card background fix failed", t);
                    }
                }
            });
            XLog.i("hooked HeaderAdapter.onBindViewHolder"
                    + " (card bottom fix)");
        } catch (Throwable t) {
            XLog.e("card background hook failed", t);
        }
    }

    private static void hookResources(ClassLoader cl) {
        try {
            XposedBridge.hookAllMethods(
                    XposedHelpers.findClass("android.content.res.ResourcesImpl", cl),
                    "loadDrawable", new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam p) {
                            try {
                                // The flag is checked before the name lookup, so the lookup cost
                                // is paid only while a group-closing row is being bound.
                                if (!Boolean.TRUE.equals(SUPPRESS.get())) {
                                    return;
                                }
                                String name = resourceName(p.args);
                                if (name != null && isBlocked(name)) {
                                    // Прозрачный drawable вместо фона карточки.
                                    p.setResult(new ColorDrawable(0));
                                }
                            } catch (Throwable ignored) {
                                // Ресурс не найден — оставляем системное
                                // поведение, чтобы исключением не уронить inflate.
                            }
                        }
                    });
            XLog.i("hooked ResourcesImpl.loadDrawable"
                    + " (last row drawable suppression)");
        } catch (Throwable t) {
            XLog.e("card resource hook failed", t);
        }
    }

    /**
     * Substring matching covers every suffix variant of the two prefixes, whatever package the
     * resource belongs to.
     */
    private static boolean isBlocked(String name) {
        // Блокируем только общий фон карточки и его press-layer.
        return name.contains("miuix_preference_item_background_")
                || name.contains("miuix_recyclerview_card_item_press_fg_");
    }

    /**
     * loadDrawable(Resources, TypedValue, ...): достаём имя ресурса по
     * типовым аргументам (Resources + TypedValue + id). Возвращает null,
     * если найти не удалось — тогда ничего не блокируем.
     */
    private static String resourceName(Object[] args) {
        if (args == null) return null;
        Resources res = null;
        TypedValue value = null;
        int id = 0;
        // Arguments are matched by type rather than position. For example, arguments (res, a
        // TypedValue with resourceId 0, 7) give id 7, but a nonzero resourceId always wins over
        // the Integer.
        for (Object a : args) {
            if (a instanceof Resources) res = (Resources) a;
            else if (a instanceof TypedValue) value = (TypedValue) a;
            else if (a instanceof Integer && id == 0) {
                int candidate = ((Integer) a).intValue();
                if (candidate > 0) id = candidate;
            }
        }
        if (res == null) return null;
        if (value != null && value.resourceId != 0) id = value.resourceId;
        if (id == 0) return null;
        try {
            // A failure to resolve the id becomes null, which leaves the loaded drawable
            // unchanged.
            return res.getResourceName(id);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses the bind position directly, with no title lookup, because the row view has not been
     * filled yet when this runs.
     */
    private static boolean isLastRow(Object adapter, Object[] args) {
        if (args.length < 2 || !(args[1] instanceof Integer)) return false;
        List<?> headers = headerList(adapter);
        int pos = ((Integer) args[1]).intValue();
        // A missing list or an out-of-range position leaves the flag down, so drawables load
        // normally.
        if (headers == null || pos < 0 || pos >= headers.size()) return false;
        return isLastOfGroup(headers, pos);
    }

    private static void apply(Object adapter, Object holder, int pos) {
        View itemView = (View) HeaderData.field(holder, "itemView");
        if (itemView == null) return;
        List<?> headers = headerList(adapter);
        if (headers == null || headers.isEmpty()) return;
        // The title shown in the row is preferred over pos when choosing the header, and pos is
        // used only as a fallback.
        int index = resolveIndex(headers, itemView, pos);
        if (index < 0 || index >= headers.size()) return;

        if (isLastOfGroup(headers, index)) {
            // Saves only on the first clear, so clearing the same view again keeps the originally
            // saved drawables rather than whatever this bind set.
            if (!BACKGROUNDS.containsKey(itemView)) {
                BACKGROUNDS.put(itemView, itemView.getBackground());
            }
            if (!FOREGROUNDS.containsKey(itemView)) {
                FOREGROUNDS.put(itemView, itemView.getForeground());
            }
            itemView.setBackground(null);
            itemView.setForeground(null);
            XLog.i("last row cleared: "
                    + HeaderData.field(headers.get(index), "title"));
        } else {
            // remove rather than get, so a restored view counts as unmodified until it is cleared
            // again. A saved drawable fills only a layer this bind left empty: one the bind loaded
            // itself is the real card layer, while the saved one may be the suppressed blank.
            Drawable background = BACKGROUNDS.remove(itemView);
            if (background != null && itemView.getBackground() == null) itemView.setBackground(background);
            Drawable foreground = FOREGROUNDS.remove(itemView);
            if (foreground != null && itemView.getForeground() == null) itemView.setForeground(foreground);
        }
    }

    private static List<?> headerList(Object adapter) {
        if (adapter == null) return null;
        // The first name that holds a List wins; if none does, both hooks treat every row as not
        // closing a group.
        String[] names = {"mHeaders", "mHeaderList", "headers"};
        for (int i = 0; i < names.length; i++) {
            Object v = HeaderData.field(adapter, names[i]);
            if (v instanceof List) return (List<?>) v;
        }
        return null;
    }

    private static int resolveIndex(List<?> headers, View root, int pos) {
        try {
            // Returns the first header whose title equals the shown text, so two headers with the
            // same title resolve to the earlier index.
            View titleView = root.findViewById(android.R.id.title);
            if (titleView instanceof TextView) {
                String title = ((TextView) titleView).getText().toString();
                if (title.length() > 0) {
                    for (int i = 0; i < headers.size(); i++) {
                        Object t = HeaderData.field(headers.get(i), "title");
                        if (t != null && title.equals(t.toString())) {
                            return i;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // Fallback ниже покрывает ситуацию, когда заголовок недоступен.
        }
        // Reached when there is no title view, the text is empty, or nothing matches; an
        // out-of-range pos gives -1, which apply rejects.
        return (pos < 0 || pos >= headers.size()) ? -1 : pos;
    }

    /**
     * The final header always closes its group. Otherwise both groupIds must be non-null and
     * differ: with groupIds A then null, index 0 does not close its group.
     */
    private static boolean isLastOfGroup(List<?> headers, int i) {
        Object group = HeaderData.field(headers.get(i), "groupId");
        int next = i + 1;
        if (next >= headers.size()) return true;
        Object other = HeaderData.field(headers.get(next), "groupId");
        return group != null && other != null && !group.equals(other);
    }
}
