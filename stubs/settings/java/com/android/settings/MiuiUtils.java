/*
 * Stand-in for Settings' vendor utilities, here only the four checks that decide whether the home
 * list may offer the Xiaomi account row: maintenance mode (global setting maintenance_mode), a
 * managed device or one whose device owner is a financing app (DevicePolicyManager), and a device
 * that forbids removing the account (system property persist.sys.not_allow_remove_xiaomi_account).
 */
package com.android.settings;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;

public final class MiuiUtils {
    private MiuiUtils() {}

    /** True while the device runs in maintenance (repair) mode. */
    public static boolean isMaintenanceMode(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "maintenance_mode", 0) == 1;
    }

    /** True when a device owner manages the device. */
    public static boolean isDeviceManaged(Context context) {
        DevicePolicyManager policy = context.getSystemService(DevicePolicyManager.class);
        return policy != null && policy.isDeviceManaged();
    }

    /** True when the device owner is a financing app (a device bought on credit). */
    public static boolean isDeviceFinanceOwner(Context context) {
        DevicePolicyManager policy = context.getSystemService(DevicePolicyManager.class);
        ComponentName owner = policy == null ? null : policy.getDeviceOwnerComponentOnAnyUser();
        return owner != null && policy.getDeviceOwnerType(owner) == DevicePolicyManager.DEVICE_OWNER_TYPE_FINANCED;
    }

    /** True on devices whose build forbids removing the Xiaomi account. */
    public static boolean notAllowRemoveXiaoMiAccount() {
        return SystemProperties.getBoolean("persist.sys.not_allow_remove_xiaomi_account", false);
    }
}
