/*
 * Stand-in for miuix's HyperMaterialUtils: whether the "hyper material" look (blurred bars and
 * headers) is on. It needs a platform that supports it (SDK 36 and later) or forcing, the feature
 * switch, and a system app. The checks run through the Xposed stand-in.
 */
package miuix.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import de.robv.android.xposed.XposedBridge;

public final class HyperMaterialUtils {
    public static boolean SUPPORT_HYPER_MATERIAL = Build.VERSION.SDK_INT >= 36;
    private static boolean mIsSupport = SUPPORT_HYPER_MATERIAL;
    private static boolean isForceEnable;

    private HyperMaterialUtils() {}

    public static boolean isSupport() {
        return check("isSupport", new Class<?>[0], new Object[0], a -> mIsSupport || isForceEnable);
    }

    public static boolean isDefaultFeatureEnable() {
        return check("isDefaultFeatureEnable", new Class<?>[0], new Object[0], a -> SUPPORT_HYPER_MATERIAL);
    }

    public static boolean isFeatureEnable() {
        return check("isFeatureEnable", new Class<?>[0], new Object[0], a -> isForceEnable || isDefaultFeatureEnable());
    }

    public static boolean hasMaterialPermission(Context context) {
        return check("hasMaterialPermission", new Class<?>[]{Context.class}, new Object[]{context},
                a -> (((Context) a[0]).getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    public static boolean isEnable(Context context) {
        return check("isEnable", new Class<?>[]{Context.class}, new Object[]{context},
                a -> isSupport() && isFeatureEnable() && hasMaterialPermission((Context) a[0]));
    }

    private static boolean check(String name, Class<?>[] types, Object[] args, XposedBridge.Original original) {
        return (Boolean) XposedBridge.invokeHooked(HyperMaterialUtils.class, name, types, null, args, original);
    }
}
