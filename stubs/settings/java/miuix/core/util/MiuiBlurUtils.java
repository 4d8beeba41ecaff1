/*
 * Stand-in for miuix's MiuiBlurUtils: background blur behind a view. A blur is only set where
 * blur is enabled (the material support) and the window manager blurs across windows; the radius
 * set on each view is kept as the renderer would draw it. isEnable and isEffectEnable run through
 * the Xposed stand-in.
 */
package miuix.core.util;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import de.robv.android.xposed.XposedBridge;

import java.util.Map;
import java.util.WeakHashMap;

public final class MiuiBlurUtils {
    /** The background blur radius (px) each blurred view is drawn with. */
    private static final Map<View, Integer> BLURRED = new WeakHashMap<>();

    private MiuiBlurUtils() {}

    public static boolean isEnable() {
        return (Boolean) XposedBridge.invokeHooked(MiuiBlurUtils.class, "isEnable", new Class<?>[0], null,
                new Object[0], a -> HyperMaterialUtils.isSupport());
    }

    public static boolean isEffectEnable(Context context) {
        return (Boolean) XposedBridge.invokeHooked(MiuiBlurUtils.class, "isEffectEnable",
                new Class<?>[]{Context.class}, null, new Object[]{context},
                a -> ((Context) a[0]).getSystemService(WindowManager.class).isCrossWindowBlurEnabled());
    }

    /** Blurs behind the view; false where blur is unavailable. */
    public static boolean setBackgroundBlur(View view, int radius) {
        if (!isEnable() || !isEffectEnable(view.getContext())) {
            return false;
        }
        BLURRED.put(view, radius);
        view.invalidate();
        return true;
    }

    /** Changes the radius of a blur already set. */
    public static void setBackgroundBlurRadius(View view, int radius) {
        if (BLURRED.containsKey(view)) {
            BLURRED.put(view, radius);
            view.invalidate();
        }
    }

    public static void clearBackgroundBlur(View view) {
        if (BLURRED.remove(view) != null) {
            view.invalidate();
        }
    }
}
