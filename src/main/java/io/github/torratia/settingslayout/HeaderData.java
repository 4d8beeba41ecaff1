/*
 * Reorders the preference headers of a settings activity host into fixed groups and slots, and
 * adds extra rows built from newly created header objects. apply reads the host's mHeaders by
 * reflection, strips rows it added on an earlier pass, and hands the rest to parse, which wraps
 * each header in an Item, gives it a slot from resource id names or title keywords, applies
 * overrides and appends the extra rows. apply then sorts the Items by group, slot and original
 * index, writes a groupId into each header, replaces the list contents and notifies the adapters
 * and list view. LAST_ORDER remembers the last order written per host so a repeated call on an
 * unchanged list returns early; refresh clears it to force a full pass.
 */
package io.github.torratia.settingslayout;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

final class HeaderData {
    static final String MODULE_PKG = "io.github.torratia.settingslayout";
    /**
     * Default group for Items that no slot claims; it is higher than any group the table or the
     * overrides use, so unmatched headers sort after every placed row.
     */
    static final int EXTRAS = 9;
    private static final int GROUP_UPDATE = 1;
    private static final int GROUP_AIRPODS = 2;
    /**
     * Each header's groupId becomes this base plus its Item's group, so an Item in group 3 gets
     * groupId 104.
     */
    private static final int GROUP_ID_BASE = 101;
    /**
     * Header type created reflectively for every added row; it is loaded through the activity's
     * class loader, and Class.forName is told not to initialize it.
     */
    private static final String HEADER_CLS = "com.android.settingslib.miuisettings.preference.PreferenceActivity$Header";
    private static final String UPDATE_PKG = "com.android.updater";
    private static final String UPDATE_CLS = "com.android.updater.MainActivity";
    private static final String UPDATE_KEY = "miui_new_version";
    private static final String AIRPODS_ICON = "headset";
    private static final String HEADSET_ACTION = "miui.bluetooth.action.HEADSET_SETTINGS";
    private static final String HEADSET_COME_FROM = "MIUI_BLUETOOTH_SETTINGS";
    private static final String HEADSET_CLS = "com.android.settings.bluetooth.MiuiHeadsetActivity";
    private static final String CLOUD_ACTION = "com.xiaomi.action.MICLOUD_MAIN";
    private static final String CLOUD_PKG = "com.miui.cloudservice";
    private static final String CLOUD_CLS = "com.miui.cloudservice.ui.MiCloudMainActivity";
    private static final String ICLOUD_ICON = "cloud";
    /**
     * Global setting whose non-blank value is used as the headset name instead of live
     * audio-device detection; FAKE_HEADSET_ADDRESS_KEY plays the same role for the device address.
     */
    private static final String FAKE_HEADSET_KEY = "ilayout_fake_headset";
    private static final String EXTRA_HEADSET_DEVICE = "android.bluetooth.device.extra.DEVICE";
    private static final String EXTRA_HEADSET_ADDRESS = "bluetoothaddress";
    private static final String EXTRA_HEADSET_FROM = "COME_FROM";
    private static final String FAKE_HEADSET_ADDRESS_KEY = "ilayout_fake_headset_address";
    /**
     * Bundle key that mark writes into a header's extras; the tag stored under it lets apply
     * recognise rows added on an earlier pass.
     */
    private static final String MARK_KEY = "ios_synthetic";
    private static final String SEARCH_PKG = "com.android.quicksearchbox";
    private static final String SEARCH_CLS = "com.android.quicksearchbox.preferences.SearchSettingsPreferenceActivity";
    private static final String CAMERA_PKG = "com.android.camera";
    private static final String CAMERA_CLS = "com.android.camera.CameraPreferenceActivity";
    private static final String FOCUS_ACTION = "android.settings.ZEN_MODE_SETTINGS";
    private static final String UPDATE_TITLE = "有软件更新可用";
    private static final String FOCUS_TITLE = "专注模式";
    private static final String CAMERA_TITLE = "相机";
    private static final String SEARCH_TITLE = "搜索";
    /**
     * Each row lists candidate resource entry names for one slot, tried in order, and the row
     * index is the slot number; SLOT_GROUP and SLOT_TITLES are indexed the same way, so all three
     * must keep the same 29 rows in the same order.
     */
    private static final String[][] SLOT_IDS = {
        { "mi_account_settings" }, { "sub_screen" },
        { "my_device", "about_device", "my_device_settings" },
        { "wifi_settings" }, { "bluetooth_settings" },
        { "msim_settings", "sim_management_settings" },
        { "wifi_tether_settings" },
        { "battery_settings_new", "battery_settings", "battery" },
        { "vpn_settings_multiple", "vpn_settings", "vpn_settings2" },
        { "other_advanced_settings", "advanced_settings" },
        { "screen_settings", "lock_screen_settings", "aod_and_lockscreen_settings" },
        { "wireless_settings" },
        { "wallpaper_settings", "personalize_title" },
        { "interconnection_settings", "interconnection", "milink_settings", "mi_link_settings" },
        { "display_settings" }, { "launcher_settings" },
        { "xiao_mi_hyperos_ai", "hyperos_ai" }, { "voice_assist" },
        { "notification_status_bar", "notification_settings", "notifications" },
        { "sound_settings", "sound_haptic_settings" },
        { "focus_mode_settings", "focus_mode" },
        { "app_timer", "digital_wellbeing" },
        { "security_settings", "security_privacy_settings" },
        { "accessibility_function", "accessibility_settings" },
        { "safety_emergency_settings", "emergency_settings" },
        { "privacy_protection_settings", "privacy_settings2", "privacy_settings" },
        { "wallet_header", "wallet_settings", "wallet", "mi_wallet" },
        { "minors_control", "minors_mode", "game_center" },
        { "application_settings", "apps" },
    };
    /**
     * Group of each slot by index, e.g. slot 4 (bluetooth_settings) is in group 3 and slot 20
     * (focus_mode_settings) in group 5; the sort compares groups before slots.
     */
    private static final int[] SLOT_GROUP = {
        0, 2, 4, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4,
        5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 8,
    };
    /**
     * Title keywords per slot, used by slotByTitle only for headers no id matched; keys of three
     * or more characters match anywhere in the title, while shorter keys must equal the whole
     * space-stripped title.
     */
    private static final String[][] SLOT_TITLES = {
        { "账号", "账户", "Apple 账户" }, { "Airpods", "ipods", "耳机" },
        { "关于设备", "关于本机", "我的设备", "关于手机" }, { "无线局域网", "WLAN", "Wi-Fi", "WIFI", "无线网络" },
        { "蓝牙" },
        { "蜂窝网络", "双卡与移动网络", "移动网络", "移动数据", "流量" }, { "个人热点", "热点" },
        { "电池", "省电与电池", "电量" }, { "VPN" },
        { "通用", "更多设置", "高级设置" },
        { "待机显示", "锁屏", "息屏" }, { "控制中心" }, { "墙纸", "壁纸", "主题壁纸" },
        { "隔空播放", "连续互通", "互传", "MiLink", "投屏" }, { "外观", "显示", "显示与亮度" },
        { "主屏幕", "桌面" }, { "超级小爱", "小爱", "AI" }, { "Siri", "语音助手" },
        { "通知" }, { "声音", "触感", "振动" }, { "专注模式", "专注" },
        { "屏幕时间", "屏幕使用时间" }, { "面容", "密码与安全", "指纹", "生物识别" },
        { "无障碍" }, { "SOS", "紧急" }, { "隐私" }, { "钱包" },
        { "Game", "游戏", "未成年" }, { "应用设置", "App" },
    };
    /**
     * Last order apply wrote for each host, compared by object identity; weak keys let an entry
     * disappear once its host is no longer reachable.
     */
    private static final Map<Object, List<Object>> LAST_ORDER = new WeakHashMap<Object, List<Object>>();
    private HeaderData() {
    }
    /**
     * Searches the object's class and then each superclass for a declared field; only a missing
     * field moves the search up, while a null object or any other reflection failure yields null,
     * so callers cannot tell an absent field from a null value.
     */
    static Object field(Object obj, String name) {
        if (obj == null)
            return null;
        Class<?> cls = obj.getClass();
        while (cls != null) {
            try {
                Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }
    /**
     * Same hierarchy walk as field but writes a primitive int; returns false for a null object, a
     * missing field, or when setInt rejects the field's type, and apply relies on that false to
     * notice a groupId that was not written.
     */
    static boolean setIntField(Object obj, String name, int value) {
        if (obj == null)
            return false;
        Class<?> cls = obj.getClass();
        while (cls != null) {
            try {
                Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                f.setInt(obj, value);
                return true;
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
            } catch (Throwable t) {
                return false;
            }
        }
        return false;
    }
    /**
     * Generic writer using the same lookup; Field.set unboxes a wrapper for a primitive field, so
     * an Integer resource id can be stored into an int field. Returns true only after the write
     * succeeds.
     */
    static boolean setField(Object obj, String name, Object value) {
        if (obj == null)
            return false;
        Class<?> cls = obj.getClass();
        while (cls != null) {
            try {
                Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                f.set(obj, value);
                return true;
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
            } catch (Throwable t) {
                return false;
            }
        }
        return false;
    }
    /**
     * Long variant of the writer, used for a header's id field.
     */
    static boolean setLongField(Object obj, String name, long value) {
        if (obj == null)
            return false;
        Class<?> cls = obj.getClass();
        while (cls != null) {
            try {
                Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                f.setLong(obj, value);
                return true;
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
            } catch (Throwable t) {
                return false;
            }
        }
        return false;
    }
    @SuppressWarnings("unchecked")
    static List<Object> readHeaders(Object host) {
        Object v = field(host, "mHeaders");
        return v instanceof List ? (List<Object>) v : null;
    }
    /**
     * Null becomes the empty string and other values are trimmed, so titles can be measured and
     * compared without null checks.
     */
    private static String text(Object value) {
        return value == null ? "" : value.toString().trim();
    }
    /**
     * A header with no fragment, no intent and a missing or blank title counts as a separator;
     * parse gives it no Item, so it is absent from the list apply writes back.
     */
    private static boolean isSeparator(Object header) {
        Object f = field(header, "fragment");
        Object i = field(header, "intent");
        if (f == null && i == null) {
            Object t = field(header, "title");
            return t == null || t.toString().trim().length() == 0;
        }
        return false;
    }
    /**
     * Builds one Item per real header, keeping its index in the incoming list as originalIndex,
     * then runs slot assignment and the row builders in a fixed order. Most add steps look at the
     * Items present when they run to avoid duplicates, so reordering the steps can change what
     * gets added. A null header list yields an empty list, never null.
     */
    static List<Item> parse(Activity activity, List<Object> headers) {
        List<Item> items = new ArrayList<Item>();
        if (headers == null)
            return items;
        // The host activity's resources resolve both titleRes values and header ids into names.
        Resources res = activity.getResources();
        for (int i = 0; i < headers.size(); i++) {
            Object header = headers.get(i);
            if (header == null || isSeparator(header))
                continue;
            Item item = new Item();
            item.header = header;
            item.originalIndex = i;
            item.title = text(field(header, "title"));
            // When the title field is blank the string resource in titleRes is used; a failed
            // lookup leaves the title empty, and an empty title never matches in slotByTitle.
            if (item.title.length() == 0) {
                Object titleRes = field(header, "titleRes");
                if (titleRes instanceof Integer && ((Integer) titleRes).intValue() != 0) {
                    try {
                        item.title = res.getText(((Integer) titleRes).intValue()).toString().trim();
                    } catch (Throwable ignored) {
                    }
                }
            }
            // The id is read as a Number so both int and long fields work; only values from 1 to
            // Integer.MAX_VALUE are looked up as resource ids, other values leave idName as the
            // empty string.
            Object id = field(header, "id");
            long rawId = id instanceof Number ? ((Number) id).longValue() : -1L;
            if (rawId > 0 && rawId <= Integer.MAX_VALUE) {
                try {
                    item.idName = res.getResourceEntryName((int) rawId);
                } catch (Throwable ignored) {
                }
            }
            items.add(item);
        }
        // assign must run before overrideSlots, which overwrites group and slot for some ids, and
        // both must precede the added rows, whose group and slot are set directly.
        assign(items);
        overrideSlots(items);
        AccountCard.placeFirst(activity, items);
        addAirplaneRow(activity, items);
        addFocusModeRow(activity, items);
        addCameraRow(activity, items);
        addSearchRow(activity, items);
        addUpdateRow(activity, items);
        addAirpodsRow(activity, items);
        addICloudRow(activity, items);
        removeSyntheticAdvanced(items);
        ensureInterconnection(activity, items);
        return items;
    }
    /**
     * Two-pass slot assignment. First, for each slot in table order, the first candidate id that
     * matches an unclaimed Item claims it, so by id an Item gets at most one slot and a slot at
     * most one Item. Second, every Item still unclaimed is matched by title, and several Items may
     * then share a slot. Slots with no id match are logged under their first candidate id.
     */
    private static void assign(List<Item> items) {
        boolean[] used = new boolean[items.size()];
        StringBuilder skipped = new StringBuilder();
        for (int slot = 0; slot < SLOT_IDS.length; slot++) {
            boolean hit = false;
            for (String id : SLOT_IDS[slot]) {
                int idx = indexById(items, id, used);
                if (idx >= 0) {
                    setSlot(items.get(idx), slot);
                    used[idx] = true;
                    hit = true;
                    break;
                }
            }
            if (!hit)
                skipped.append(SLOT_IDS[slot][0]).append(' ');
        }
        // Title pass example: an unclaimed header whose title contains "VPN" (three characters, so
        // a substring match) gets slot 8 and group SLOT_GROUP[8] = 3.
        for (int i = 0; i < items.size(); i++) {
            if (used[i])
                continue;
            int slot = slotByTitle(items.get(i).title);
            if (slot >= 0) {
                setSlot(items.get(i), slot);
                used[i] = true;
            }
        }
        if (skipped.length() > 0)
            XLog.i("no header found for slot ids: " + skipped.toString().trim()
                    + " (they simply do not exist on this device)");
    }
    /**
     * Recognises a row by the package of its intent's explicit component; apply removes such
     * headers before it parses.
     */
    private static boolean isSyntheticHyperios(Object header) {
        if (header == null)
            return false;
        Object i = field(header, "intent");
        if (i instanceof Intent) {
            android.content.ComponentName c = ((Intent) i).getComponent();
            if (c != null && HYPERIOS_PKG.equals(c.getPackageName()))
                return true;
        }
        return false;
    }
    private static final String HYPERIOS_TITLE = "HyperiOS";
    private static final String HYPERIOS_PKG = "dev.hyperios.app";
    private static final String HYPERIOS_CLS = "dev.hyperios.app.ui.MainActivity";

    private static void addHyperiosRow(Activity activity, List<Item> items) {
        try {
            for (Item it : items) {
                if (HYPERIOS_TITLE.equals(it.title))
                    return;
            }
            Intent intent = new Intent();
            intent.setClassName(HYPERIOS_PKG, HYPERIOS_CLS);
            if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
                XLog.w("HyperiOS app not installed, skip entry");
                return;
            }
            Object header = Class.forName(HEADER_CLS, false, activity.getClassLoader())
                    .getDeclaredConstructor().newInstance();
            setField(header, "title", HYPERIOS_TITLE);
            setField(header, "intent", intent);
            // Icon: prefer the flat variant, fall back to the monet one.
            try {
                Resources pres = activity.getPackageManager()
                        .getResourcesForApplication(HYPERIOS_PKG);
                int icon = pres.getIdentifier("ic_settings_entry_flat", "drawable",
                        HYPERIOS_PKG);
                if (icon == 0)
                    icon = pres.getIdentifier("ic_settings_entry_monet", "drawable",
                            HYPERIOS_PKG);
                if (icon != 0)
                    setField(header, "icon", pres.getDrawable(icon, null));
            } catch (Throwable t) {
                XLog.w("HyperiOS entry icon failed: " + t);
            }
            Item item = new Item();
            item.header = header;
            item.idName = "hyperios_entry";
            item.title = HYPERIOS_TITLE;
            item.group = 2;
            item.slot = 0;
            item.originalIndex = Integer.MAX_VALUE - 1;
            items.add(item);
            XLog.i("HyperiOS entry added");
        } catch (Throwable t) {
            XLog.e("HyperiOS entry failed", t);
        }
    }
    /**
     * Runs after assign and replaces both group and slot for matching ids. Branches are tested in
     * order, so an id starting with "wallet" never reaches the title test. Example:
     * accessibility_function moves from slot 23 (group 6) to group 4 slot 3, which sorts after
     * my_device (group 4, slot 2) and before the group-4 table slots 9 to 17; interconnection rows
     * follow at slot 4.
     */
    private static void overrideSlots(List<Item> items) {
        for (Item item : items) {
            if (item.idName == null)
                continue;
            if (item.idName.startsWith("wallet")) {
                item.group = 7;
                item.slot = 1;
            } else if (item.idName.equals("other_advanced_settings")) {
                item.group = 7;
                item.slot = 2;
            } else if (item.idName.startsWith("minors") || item.idName.contains("game_center")) {
                item.group = 7;
                item.slot = 4;
            } else if (item.title != null && item.title.contains("高级设置")) {
                item.group = 7;
                item.slot = 3;
            } else if (item.idName.startsWith("accessibility")) {
                item.group = 4;
                item.slot = 3;
            } else if (item.idName.startsWith("interconnection")) {
                item.group = 4;
                item.slot = 4;
            }
        }
    }
    /**
     * Drops every Item carrying the advanced_settings_synth id before parse returns; it walks
     * backwards so removals do not shift the indexes still to be visited.
     */
    private static void removeSyntheticAdvanced(List<Item> items) {
        for (int i = items.size() - 1; i >= 0; i--)
            if ("advanced_settings_synth".equals(items.get(i).idName))
                items.remove(i);
    }
    /**
     * Matches a header by the exact title literal together with the OtherPersonalSettings fragment
     * class; apply strips such headers before parsing.
     */
    private static boolean isSyntheticAdvanced(Object header) {
        if (header == null)
            return false;
        Object t = field(header, "title");
        Object f = field(header, "fragment");
        return t != null && "高级设置".equals(t.toString())
                && "com.android.settings.personal.OtherPersonalSettings".equals(f);
    }
    private static void addAdvancedRow(Activity activity, List<Item> items) {
        try {
            Resources res = activity.getResources();
            Object header = Class.forName(HEADER_CLS, false, activity.getClassLoader())
                    .getDeclaredConstructor().newInstance();
            setField(header, "title", "高级设置");
            int iconId = res.getIdentifier("ic_other_advanced_settings", "drawable",
                    "com.android.settings");
            if (iconId != 0)
                setField(header, "iconRes", iconId);
            setField(header, "fragment", "com.android.settings.personal.OtherPersonalSettings");
            Item item = new Item();
            item.header = header;
            item.idName = "advanced_settings_synth";
            item.title = "高级设置";
            item.group = 7;
            item.slot = 3;
            item.originalIndex = Integer.MAX_VALUE - 3;
            items.add(item);
            XLog.i("advanced settings row added");
        } catch (Throwable t) {
            XLog.e("advanced settings row failed", t);
        }
    }
    private static void removeItemsByTitle(List<Item> items, String title) {
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            if (item.title != null && item.title.contains(title))
                items.remove(i);
        }
    }
    private static void removeItems(List<Item> items, String prefix) {
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            if (item.idName != null && item.idName.startsWith(prefix))
                items.remove(i);
        }
    }
    /**
     * Every slot set through here takes its group from SLOT_GROUP, which keeps group and slot
     * consistent with the table.
     */
    private static void setSlot(Item item, int slot) {
        item.slot = slot;
        item.group = SLOT_GROUP[slot];
    }
    /**
     * Matches the airplane row by its intent action, or any header with the fixed title literal
     * and no fragment; apply strips these so the row is rebuilt instead of doubled.
     */
    private static boolean isSyntheticAirplane(Object header) {
        if (header == null)
            return false;
        Object i = field(header, "intent");
        if (i instanceof Intent
                && "android.settings.AIRPLANE_MODE_SETTINGS".equals(((Intent) i).getAction()))
            return true;
        Object t = field(header, "title");
        return t != null && "飞行模式".equals(t.toString()) && field(header, "fragment") == null;
    }
    /**
     * Adds the airplane-mode row on every parse without checking for an existing one, because
     * apply has already stripped the previous copy. The title from R.string.row_airplane is
     * replaced by the settings package string when either of two names resolves, and the icon
     * tries two drawable names. Group 3 with slot -1 sorts it ahead of every other group-3 row,
     * such as wifi_settings in slot 3.
     */
    private static void addAirplaneRow(Activity activity, List<Item> items) {
        try {
            Resources res = activity.getResources();
            Object header = Class.forName(HEADER_CLS, false, activity.getClassLoader())
                    .getDeclaredConstructor().newInstance();
            CharSequence title = NativeStyle.label(activity, R.string.row_airplane);
            int titleId = res.getIdentifier("airplane_mode", "string",
                    "com.android.settings");
            if (titleId == 0)
                titleId = res.getIdentifier("airplane_mode_title", "string",
                        "com.android.settings");
            if (titleId != 0)
                title = res.getText(titleId);
            int iconId = res.getIdentifier("ic_device_connection", "drawable",
                    "com.android.settings");
            if (iconId == 0)
                iconId = res.getIdentifier("ic_airplane_mode_settings", "drawable",
                        "com.android.settings");
            setField(header, "title", title);
            if (iconId != 0)
                setField(header, "iconRes", iconId);
            setField(header, "intent", new Intent("android.settings.AIRPLANE_MODE_SETTINGS"));
            Item item = new Item();
            item.header = header;
            item.idName = "airplane_mode";
            item.title = title.toString();
            item.group = 3;
            item.slot = -1;
            item.originalIndex = Integer.MAX_VALUE - 2;
            items.add(item);
            XLog.i("airplane row added");
        } catch (Throwable t) {
            XLog.e("airplane row failed", t);
        }
    }
    /**
     * A header counts as the added focus row when its extras carry the focus tag, or when its
     * title equals FOCUS_TITLE and its intent uses FOCUS_ACTION.
     */
    private static boolean isSyntheticFocus(Object header) {
        if (header == null)
            return false;
        Object t = field(header, "title");
        if (isMarked(header, "focus"))
            return true;
        if (t == null || !FOCUS_TITLE.equals(t.toString()))
            return false;
        Object i = field(header, "intent");
        return i instanceof Intent && FOCUS_ACTION.equals(((Intent) i).getAction());
    }
    /**
     * Skipped when an Item already has the focus title or a focus_mode id (the added row's
     * focus_mode or the native focus_mode_settings), or when no activity
     * handles FOCUS_ACTION. The slot comes from the table (20 for focus_mode_settings, group 5);
     * the literals 20 and 5 are used only if that id is missing from the table.
     */
    private static void addFocusModeRow(Activity activity, List<Item> items) {
        for (Item it : items) {
            if (FOCUS_TITLE.equals(it.title) || it.idName.startsWith("focus_mode"))
                return;
        }
        try {
            Intent intent = new Intent(FOCUS_ACTION);
            if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
                XLog.i("focus mode: no activity for " + FOCUS_ACTION + ", skip row");
                return;
            }
            Resources res = activity.getResources();
            Object header = Class.forName(HEADER_CLS, false, activity.getClassLoader())
                    .getDeclaredConstructor().newInstance();
            String title = NativeStyle.label(activity, R.string.row_dnd,
                    "zen_mode_settings_title", "do_not_disturb", "do_not_disturb_mode");
            setField(header, "title", title);
            mark(header, "focus");
            int iconId = res.getIdentifier("ic_quiet_mode_settings", "drawable",
                    "com.android.settings");
            if (iconId != 0)
                setIntField(header, "iconRes", iconId);
            setField(header, "icon", SettingsTileIcon.forDnd(activity));
            setField(header, "intent", intent);
            int slot = slotIndex("focus_mode_settings");
            Item item = new Item();
            item.header = header;
            item.idName = "focus_mode";
            item.title = title;
            item.slot = slot >= 0 ? slot : 20;
            item.group = slot >= 0 ? SLOT_GROUP[slot] : 5;
            // An originalIndex near Integer.MAX_VALUE sorts this row after any native header that
            // shares its group and slot.
            item.originalIndex = Integer.MAX_VALUE - 2;
            items.add(item);
            XLog.i("focus mode row added");
        } catch (Throwable t) {
            XLog.e("focus mode row failed", t);
        }
    }

    /**
     * True only for an intent with an explicit component naming exactly this package and class;
     * action-only intents and non-Intent values never match.
     */
    private static boolean isIntentRow(Object header, String pkg, String cls) {
        Object intentObj = field(header, "intent");
        if (!(intentObj instanceof Intent))
            return false;
        android.content.ComponentName cn = ((Intent) intentObj).getComponent();
        return cn != null && pkg.equals(cn.getPackageName()) && cls.equals(cn.getClassName());
    }

    private static boolean isSyntheticCamera(Object header) {
        return isIntentRow(header, CAMERA_PKG, CAMERA_CLS);
    }

    private static boolean isSyntheticSearch(Object header) {
        return isIntentRow(header, SEARCH_PKG, SEARCH_CLS);
    }

    /**
     * Slot 14 is display_settings in the table, so the camera row joins group 4 and, with
     * originalIndex Integer.MAX_VALUE - 4, sorts after every header already in slot 14.
     */
    private static void addCameraRow(Activity activity, List<Item> items) {
        addIntentRow(activity, items, NativeStyle.label(activity, R.string.row_camera),
                "camera_entry", CAMERA_PKG, CAMERA_CLS,
                new String[] { "ic_app_camera", "ic_settings_camera" }, 14);
    }

    /**
     * Slot 12 (wallpaper_settings) puts the search row in group 4, after the headers in slot 12.
     */
    private static void addSearchRow(Activity activity, List<Item> items) {
        addIntentRow(activity, items, NativeStyle.label(activity, R.string.row_search, "search_input_hint"),
                "search_entry", SEARCH_PKG, SEARCH_CLS,
                new String[] { "ic_search_24dp", "ic_search" }, 12);
    }

    /**
     * Shared builder for rows that open an explicit activity. It returns early when any Item's
     * header already targets the component or when the component does not resolve. The first icon
     * name found in the settings package wins, otherwise the row is text only. The group comes
     * from SLOT_GROUP[slot], so slot must lie within 0 to 28.
     */
    private static void addIntentRow(Activity activity, List<Item> items, String title,
                                     String idName, String pkg, String cls,
                                     String[] iconCandidates, int slot) {
        for (Item it : items) {
            if (isIntentRow(it.header, pkg, cls))
                return;
        }
        try {
            Intent intent = new Intent();
            intent.setClassName(pkg, cls);
            if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
                XLog.i(idName + ": " + pkg + "/" + cls + " missing, skip row");
                return;
            }
            Resources res = activity.getResources();
            Object header = Class.forName(HEADER_CLS, false, activity.getClassLoader())
                    .getDeclaredConstructor().newInstance();
            setField(header, "title", title);
            setField(header, "intent", intent);
            int iconId = 0;
            for (String iconName : iconCandidates) {
                iconId = res.getIdentifier(iconName, "drawable", "com.android.settings");
                if (iconId != 0)
                    break;
            }
            if (iconId != 0)
                setField(header, "iconRes", iconId);
            else
                XLog.w(idName + ": no Settings drawable " + iconCandidates[0] + ", text-only row");
            Item item = new Item();
            item.header = header;
            item.idName = idName;
            item.title = title;
            item.slot = slot;
            item.group = SLOT_GROUP[slot];
            item.originalIndex = Integer.MAX_VALUE - 4;
            items.add(item);
            XLog.i(idName + " row added below slot " + slot);
        } catch (Throwable t) {
            XLog.e(idName + " row failed", t);
        }
    }
    /**
     * Writes a fresh Bundle holding only the tag into extras; a failure is logged, and the header
     * then stays unmarked.
     */
    private static void mark(Object header, String tag) {
        try {
            Bundle marker = new Bundle();
            marker.putString(MARK_KEY, tag);
            setField(header, "extras", marker);
        } catch (Throwable t) {
            XLog.w("mark synthetic header failed: " + t);
        }
    }
    /**
     * A header without a Bundle in extras, or whose Bundle holds another tag under MARK_KEY, is
     * not marked.
     */
    static boolean isMarked(Object header, String tag) {
        Object e = field(header, "extras");
        return e instanceof Bundle && tag.equals(((Bundle) e).getString(MARK_KEY));
    }
    static boolean isUpdateHeader(Object header) {
        return isMarked(header, "update");
    }
    /**
     * True only when the trimmed title equals one of the two literals; a missing or
     * non-CharSequence title gives false.
     */
    static boolean isGeneralHeader(Object header) {
        Object t = field(header, "title");
        if (!(t instanceof CharSequence))
            return false;
        String title = t.toString().trim();
        return "通用".equals(title) || "更多设置".equals(title);
    }
    static boolean isAirpodsHeader(Object header) {
        return isMarked(header, "airpods");
    }
    private static boolean isSyntheticUpdate(Object header) {
        return isUpdateHeader(header);
    }
    private static boolean isSyntheticAirpods(Object header) {
        return isAirpodsHeader(header);
    }
    private static boolean isSyntheticICloud(Object header) {
        return isICloudHeader(header);
    }
    static boolean isICloudHeader(Object header) {
        return isMarked(header, "icloud");
    }
    /**
     * Icon for an added card chosen by kind from candidate drawable names. For the cloud kind,
     * when none of the names gives a drawable, the application icon of CLOUD_PKG is loaded
     * instead. Unknown kinds and failures return null, which callers turn into a text-only row.
     */
    static Drawable cardDrawable(Context ctx, String kind) {
        if (AIRPODS_ICON.equals(kind))
            return NativeStyle.icon(ctx, "ic_headset_settings", "ic_bluetooth_headset",
                    "ic_bluetooth_settings", "ic_bluetooth");
        if (ICLOUD_ICON.equals(kind)) {
            Drawable d = NativeStyle.icon(ctx, "ic_micloud_settings", "ic_micloud",
                    "ic_cloud_service", "ic_cloud_service_settings");
            if (d != null)
                return d;
            try {
                ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(CLOUD_PKG, 0);
                if (info.icon != 0)
                    return info.loadIcon(ctx.getPackageManager());
            } catch (Exception ignored) {
            }
        }
        return null;
    }
    /**
     * Creates a header through its no-argument constructor and sets only the title; reflection
     * failures are thrown to the caller, whose try block logs them.
     */
    private static Object newHeader(Activity activity, String title) throws Exception {
        Object header = Class.forName(HEADER_CLS, false, activity.getClassLoader())
                .getDeclaredConstructor().newInstance();
        setField(header, "title", title);
        return header;
    }
    /**
     * The update card appears only when the Global setting UPDATE_KEY holds a non-blank value and
     * the updater activity resolves. GROUP_UPDATE = 1 sorts it after group-0 rows and before the
     * headset card in group 2.
     */
    private static void addUpdateRow(Activity activity, List<Item> items) {
        for (Item it : items)
            if (isSyntheticUpdate(it.header))
                return;
        try {
            String version = android.provider.Settings.Global.getString(
                    activity.getContentResolver(), UPDATE_KEY);
            // A null or whitespace-only version means no update is pending.
            if (version == null || version.trim().length() == 0) {
                XLog.i("update card: no new version, skip");
                return;
            }
            Intent intent = new Intent();
            intent.setClassName(UPDATE_PKG, UPDATE_CLS);
            if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
                XLog.i("update card: updater activity missing, skip");
                return;
            }
            String title = NativeStyle.label(activity, R.string.row_update,
                    "system_update_settings_list_item_title", "system_update_settings");
            Object header = newHeader(activity, title);
            setField(header, "intent", intent);
            mark(header, "update");
            Item item = new Item();
            item.header = header;
            item.idName = "update_entry";
            item.title = title;
            item.group = GROUP_UPDATE;
            item.slot = 0;
            item.originalIndex = 0;
            items.add(item);
            XLog.i("update card added: " + version);
        } catch (Throwable t) {
            XLog.e("update card failed", t);
        }
    }
    /**
     * Added only while connectedHeadsetName finds a name, from the fake setting or a connected
     * headset output. The device can still be null, and headsetIntent then opens Bluetooth
     * settings. Slot 0 in GROUP_AIRPODS sorts the card before sub_screen, the table's slot 1 in
     * group 2.
     */
    private static void addAirpodsRow(Activity activity, List<Item> items) {
        for (Item it : items)
            if (isSyntheticAirpods(it.header))
                return;
        try {
            String name = connectedHeadsetName(activity);
            if (name == null) {
                XLog.i("airpods card: no headset connected, skip");
                return;
            }
            BluetoothDevice device = connectedHeadsetDevice(activity);
            Object header = newHeader(activity, name);
            setField(header, "intent", headsetIntent(activity, device));
            Drawable icon = cardDrawable(activity, AIRPODS_ICON);
            if (icon != null)
                setField(header, "icon", icon);
            else
                XLog.w("airpods card: headset missing, text-only row");
            mark(header, "airpods");
            Item item = new Item();
            item.header = header;
            item.idName = "airpods_entry";
            item.title = name;
            item.group = GROUP_AIRPODS;
            item.slot = 0;
            item.originalIndex = 0;
            items.add(item);
            XLog.i("airpods card added: " + name);
        } catch (Throwable t) {
            XLog.e("airpods card failed", t);
        }
    }
    /**
     * Tries three targets in order: the headset-settings action carrying the device, its address
     * and a source marker as extras; the same intent pinned to HEADSET_CLS in the settings
     * package; finally the plain Bluetooth settings action with no extras. Each of the first two
     * is returned only when resolveActivity finds a handler.
     */
    private static Intent headsetIntent(Activity activity, BluetoothDevice device) {
        if (device != null) {
            Intent intent = new Intent(HEADSET_ACTION);
            intent.putExtra(EXTRA_HEADSET_DEVICE, device);
            intent.putExtra(EXTRA_HEADSET_ADDRESS, device.getAddress());
            intent.putExtra(EXTRA_HEADSET_FROM, HEADSET_COME_FROM);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    XLog.i("headset card -> headset detail " + device.getAddress());
                    return intent;
                }
                intent.setClassName("com.android.settings", HEADSET_CLS);
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    XLog.i("headset card -> headset detail (by class)");
                    return intent;
                }
            } catch (Throwable t) {
                XLog.w("headset detail intent failed: " + t);
            }
        }
        XLog.i("headset card -> bluetooth settings"
                + (device == null ? " (no bluetooth device)" : ""));
        return new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
    }

    /**
     * Prefers the CLOUD_ACTION intent and falls back to the explicit CLOUD_PKG/CLOUD_CLS
     * component; when neither resolves, no row is added. Group 7 with slot 28 sorts it after every
     * group-7 row in a lower slot, such as those overrideSlots places in slots 1 to 4.
     */
    private static void addICloudRow(Activity activity, List<Item> items) {
        for (Item it : items) {
            if (isSyntheticICloud(it.header))
                return;
        }
        try {
            Intent intent = new Intent(CLOUD_ACTION);
            if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
                intent = new Intent();
                intent.setClassName(CLOUD_PKG, CLOUD_CLS);
                if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
                    XLog.i("icloud: no MiCloud activity, skip row");
                    return;
                }
            }
            String title = NativeStyle.label(activity, R.string.row_cloud,
                    "micloud_settings", "micloud_title", "mi_cloud_service_title");
            Object header = newHeader(activity, title);
            setField(header, "intent", intent);
            Drawable icon = cardDrawable(activity, ICLOUD_ICON);
            if (icon != null)
                setField(header, "icon", icon);
            else
                XLog.w("icloud: ic_cloud missing, text-only row");
            mark(header, "icloud");
            Item item = new Item();
            item.header = header;
            item.idName = "icloud_entry";
            item.title = title;
            item.slot = 28;
            item.group = 7;
            item.originalIndex = 0;
            items.add(item);
            XLog.i("icloud row added below Game Center");
        } catch (Throwable t) {
            XLog.e("icloud row failed", t);
        }
    }
    /**
     * Returns the trimmed FAKE_HEADSET_KEY value, or null when it is unset, blank or cannot be
     * read.
     */
    private static String fakeHeadsetName(Activity activity) {
        try {
            String name = android.provider.Settings.Global.getString(
                    activity.getContentResolver(), FAKE_HEADSET_KEY);
            if (name != null && name.trim().length() > 0)
                return name.trim();
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * The name is tried in order: fake setting, then the Bluetooth alias or name of the best
     * headset output, then that output's product name, then R.string.row_headset. Returns null
     * only when there is no fake name and no headset output, or when detection throws.
     */
    static String connectedHeadsetName(Activity activity) {
        String fake = fakeHeadsetName(activity);
        if (fake != null)
            return fake;
        try {
            AudioDeviceInfo best = bestHeadsetOutput(activity);
            if (best == null)
                return null;
            String name = bluetoothDeviceName(best);
            if (name == null || name.trim().length() == 0) {
                CharSequence product = best.getProductName();
                name = product == null ? null : product.toString();
            }
            if (name == null || name.trim().length() == 0)
                name = NativeStyle.label(activity, R.string.row_headset);
            return name.trim();
        } catch (Throwable t) {
            XLog.e("headset detection failed", t);
        }
        return null;
    }

    /**
     * Mirrors connectedHeadsetName. A non-blank FAKE_HEADSET_ADDRESS_KEY value is turned straight
     * into a device, and if that address is unusable the result is null without falling through to
     * detection; otherwise the best headset output's address is used.
     */
    static BluetoothDevice connectedHeadsetDevice(Activity activity) {
        try {
            String address = android.provider.Settings.Global.getString(
                    activity.getContentResolver(), FAKE_HEADSET_ADDRESS_KEY);
            if (address != null && address.trim().length() > 0)
                return remoteDevice(address.trim());
        } catch (Throwable ignored) {
        }
        try {
            AudioDeviceInfo best = bestHeadsetOutput(activity);
            if (best == null)
                return null;
            BluetoothDevice device = remoteDevice(best);
            if (device == null)
                XLog.i("headset audio device has no usable address: type="
                        + best.getType() + " addr=" + best.getAddress());
            return device;
        } catch (Throwable t) {
            XLog.e("headset device detection failed", t);
        }
        return null;
    }

    /**
     * Returns the highest-priority headset output, or null when there is none or no AudioManager.
     * The strict comparison keeps the first device reported among equal priorities. Example: a
     * headset listed as both A2DP (50) and SCO (30) yields the A2DP entry.
     */
    private static AudioDeviceInfo bestHeadsetOutput(Activity activity) {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (am == null)
            return null;

        AudioDeviceInfo best = null;
        int bestPriority = -1;
        for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            if (!isHeadsetType(type))
                continue;
            int priority = headsetPriority(type);
            if (priority > bestPriority) {
                best = device;
                bestPriority = priority;
            }
        }
        return best;
    }

    /**
     * Only ranks types relative to each other; non-headset types never reach here because
     * bestHeadsetOutput filters them with isHeadsetType first.
     */
    private static int headsetPriority(int type) {
        switch (type) {
        case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            return 50;
        case AudioDeviceInfo.TYPE_BLE_HEADSET:
            return 40;
        case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            return 30;
        case AudioDeviceInfo.TYPE_HEARING_AID:
            return 20;
        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
        case AudioDeviceInfo.TYPE_USB_HEADSET:
            return 10;
        default:
            return 0;
        }
    }

    /**
     * The BLE headset type counts only from API level 31, where that AudioDeviceInfo type exists.
     */
    static boolean isHeadsetType(int type) {
        switch (type) {
        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
        case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
        case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
        case AudioDeviceInfo.TYPE_USB_HEADSET:
        case AudioDeviceInfo.TYPE_HEARING_AID:
            return true;
        default:
            return Build.VERSION.SDK_INT >= 31
                    && type == AudioDeviceInfo.TYPE_BLE_HEADSET;
        }
    }

    /**
     * Uses the device's public address when usable, otherwise tries hiddenAddress; a null from
     * either path makes remoteDevice(String) return null.
     */
    private static BluetoothDevice remoteDevice(AudioDeviceInfo device) {
        if (device == null)
            return null;
        String address = device.getAddress();
        if (!isUsableBluetoothAddress(address))
            address = hiddenAddress(device);
        return remoteDevice(address);
    }

    /**
     * Accepts only a 17-character value after trimming and upper-casing, excluding the all-zero
     * and all-FF placeholder addresses; the characters themselves are not checked here.
     */
    private static boolean isUsableBluetoothAddress(String address) {
        if (address == null)
            return false;
        String clean = address.trim().toUpperCase(Locale.ROOT);
        return clean.length() == 17
                && !"00:00:00:00:00:00".equals(clean)
                && !"FF:FF:FF:FF:FF:FF".equals(clean);
    }

    /**
     * First reads the private mAddress field through XposedHelpers; failing that, takes the 17
     * characters after "addr:" in toString. Example: with "addr:" at index 40 the substring spans
     * 45 to 62, so the text must be at least 62 characters long.
     */
    private static String hiddenAddress(AudioDeviceInfo device) {
        try {
            Object address = XposedHelpers.getObjectField(device, "mAddress");
            if (address instanceof String && isUsableBluetoothAddress((String) address))
                return (String) address;
        } catch (Throwable ignored) {
        }
        try {
            String raw = device.toString();
            int index = raw.indexOf("addr:");
            if (index >= 0 && raw.length() >= index + 22) {
                String address = raw.substring(index + 5, index + 22);
                if (isUsableBluetoothAddress(address))
                    return address;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * getRemoteDevice throws for a malformed address, e.g. one with non-hex characters; that
     * exception and a missing default adapter both give null.
     */
    private static BluetoothDevice remoteDevice(String address) {
        if (!isUsableBluetoothAddress(address))
            return null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter == null ? null : adapter.getRemoteDevice(address.trim());
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static String bluetoothDeviceName(AudioDeviceInfo device) {
        return bluetoothDeviceName(remoteDevice(device));
    }

    /**
     * From API 30 a non-empty user alias wins, otherwise the reported name is used; any exception
     * from either call, such as a SecurityException, gives null.
     */
    private static String bluetoothDeviceName(BluetoothDevice device) {
        if (device == null)
            return null;
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                String alias = device.getAlias();
                if (alias != null && alias.length() > 0)
                    return alias;
            }
            return device.getName();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Linear scan over every candidate id; returns the first slot listing id, or -1.
     */
    private static int slotIndex(String id) {
        for (int i = 0; i < SLOT_IDS.length; i++)
            for (String slotId : SLOT_IDS[i])
                if (slotId.equals(id))
                    return i;
        return -1;
    }
    /**
     * Adds an interconnection row only when no Item has such an id or one of three title keywords,
     * the MIRROR_SETTING activity in its target package resolves, and the settings package has the
     * interconnection title string. Title, icon and intent must all be written or the row is
     * abandoned. It takes group 4 slot 4, the same place overrideSlots gives a native
     * interconnection row.
     */
    private static void ensureInterconnection(Activity activity, List<Item> items) {
        for (Item it : items) {
            String title = it.title == null ? "" : it.title;
            if (it.idName.contains("interconnection") || title.contains("隔空播放")
                    || title.contains("连续互通") || title.contains("互传"))
                return;
        }
        try {
            PackageManager pm = activity.getPackageManager();
            Intent milink = new Intent("miui.intent.action.MIRROR_SETTING");
            milink.setPackage("com.milink.service");
            if (pm.resolveActivity(milink, 0) == null) {
                XLog.i("interconnection header missing and MiLink not installed; skip synth");
                return;
            }
            Resources res = activity.getResources();
            int titleId = res.getIdentifier("interconnection", "string", "com.android.settings");
            int iconId = res.getIdentifier("ic_interconnection", "drawable", "com.android.settings");
            int idId = res.getIdentifier("interconnection_settings", "id", "com.android.settings");
            if (titleId == 0)
                return;
            Object header = Class.forName(HEADER_CLS, false, activity.getClassLoader())
                    .getDeclaredConstructor().newInstance();
            if (!setField(header, "title", res.getText(titleId))
                    || !setField(header, "iconRes", iconId)
                    || !setField(header, "intent", milink)) {
                XLog.w("could not fill synthetic interconnection header");
                return;
            }
            // The id resource value is stored only when it exists, and setLongField requires the
            // header's id field to be a long.
            if (idId != 0)
                setLongField(header, "id", Math.max(0, idId));
            Item item = new Item();
            item.header = header;
            item.idName = "interconnection_settings";
            item.title = res.getText(titleId).toString();
            item.slot = 4;
            item.group = 4;
            item.originalIndex = Integer.MAX_VALUE - 1;
            items.add(item);
            XLog.i("synthesized missing interconnection header");
        } catch (Throwable t) {
            XLog.e("synthesize interconnection failed", t);
        }
    }
    /**
     * Calls equals on idName, so every Item needs a non-null idName; Items start with the empty
     * string.
     */
    private static int indexById(List<Item> items, String id, boolean[] used) {
        for (int i = 0; i < items.size(); i++)
            if (!used[i] && items.get(i).idName.equals(id))
                return i;
        return -1;
    }
    /**
     * Example: key "VPN" has three characters and matches any title containing it, while "AI" has
     * two, so only a title equal to it ignoring case matches. When several keys fit, the lowest
     * slot wins.
     */
    private static int slotByTitle(String title) {
        if (title == null || title.length() == 0)
            return -1;
        String t = title.replace(" ", "");
        for (int slot = 0; slot < SLOT_TITLES.length; slot++)
            for (String key : SLOT_TITLES[slot]) {
                String k = key.replace(" ", "");
                boolean match = k.length() >= 3 ? t.contains(k) : t.equalsIgnoreCase(k);
                if (match)
                    return slot;
            }
        return -1;
    }
    /**
     * Forgets the remembered order so the following apply cannot return early on an unchanged
     * list; a null host is ignored.
     */
    static void refresh(Object host) {
        if (host == null)
            return;
        LAST_ORDER.remove(host);
        apply(host);
    }
    /**
     * Returns true only when the header list was rewritten. It returns false with fewer than two
     * headers or Items, when the list is identical to the one last written for this host, when the
     * sorted order already matches (after refreshing only the decorations), and on any exception,
     * which leaves the native order in place.
     */
    static boolean apply(Object host) {
        try {
            Activity activity = activity(host);
            List<Object> headers = readHeaders(host);
            if (activity == null || headers == null || headers.size() < 2)
                return false;
            List<Object> last = LAST_ORDER.get(host);
            if (last != null && sameOrder(headers, last)) {
                return false;
            }
            // Rows added on an earlier pass are removed from the live list first; otherwise parse
            // would treat them as native headers. Iterating from the end keeps indexes valid while
            // removing.
            for (int i = headers.size() - 1; i >= 0; i--)
                if (isSyntheticAirplane(headers.get(i)) || isSyntheticAdvanced(headers.get(i))
                        || isSyntheticHyperios(headers.get(i))
                        || isSyntheticFocus(headers.get(i))
                        || isSyntheticCamera(headers.get(i))
                        || isSyntheticSearch(headers.get(i))
                        || isSyntheticUpdate(headers.get(i))
                        || isSyntheticAirpods(headers.get(i))
                        || isSyntheticICloud(headers.get(i)))
                    headers.remove(i);
            List<Item> items = parse(activity, headers);
            if (items.size() < 2)
                return false;
            List<Item> sorted = new ArrayList<Item>(items);
            // Sort key is group, then slot, then original index. Items nothing claimed keep group
            // 9 and slot 999, so they follow all placed rows in their original relative order.
            Collections.sort(sorted, new Comparator<Item>() {
                @Override
                public int compare(Item a, Item b) {
                    if (a.group != b.group)
                        return a.group < b.group ? -1 : 1;
                    if (a.slot != b.slot)
                        return a.slot < b.slot ? -1 : 1;
                    return a.originalIndex < b.originalIndex ? -1
                            : a.originalIndex == b.originalIndex ? 0 : 1;
                }
            });
            List<Object> ordered = new ArrayList<Object>(sorted.size());
            // Becomes false if any groupId write fails or a read-back Integer differs; the list is
            // then rewritten and adapters notified even when the order itself is unchanged.
            boolean groupIdsApplied = true;
            for (Item item : sorted) {
                if (!setIntField(item.header, "groupId", GROUP_ID_BASE + item.group))
                    groupIdsApplied = false;
                Object writtenGroup = field(item.header, "groupId");
                if (writtenGroup instanceof Integer
                        && ((Integer) writtenGroup).intValue() != GROUP_ID_BASE + item.group)
                    groupIdsApplied = false;
                ordered.add(item.header);
            }
            // Nothing to move: only the group info and decorations are refreshed, and LAST_ORDER
            // is not updated, so the next call repeats the full comparison.
            if (headers.size() == ordered.size() && sameOrder(headers, ordered) && groupIdsApplied) {
                Object listView = field(host, "mListView");
                Object proxyAdapter = field(host, "mProxyAdapter");
                if (listView != null) {
                    call(proxyAdapter, "updateGroupInfo");
                    call(listView, "invalidateItemDecorations");
                    call(listView, "invalidate");
                }
                return false;
            }
            // Rewriting in place lets every holder of the same List see the new order; if the list
            // rejects the change, a new ArrayList is stored both on the host and on its header
            // adapter.
            if (!replaceContent(headers, ordered)) {
                ArrayList<Object> fallback = new ArrayList<Object>(ordered);
                setField(host, "mHeaders", fallback);
                setField(field(host, "mHeaderAdapter"), "mHeaders", fallback);
            }
            Object proxyAdapter = field(host, "mProxyAdapter");
            notifyAdapter(proxyAdapter);
            Object rawAdapter = field(host, "mHeaderAdapter");
            // The raw adapter is notified separately only when it is a different object from the
            // proxy, so the same adapter is not notified twice.
            if (rawAdapter != proxyAdapter)
                notifyAdapter(rawAdapter);
            // Refresh the item decorations now and once more after the next
            // layout pass so the group separators follow the new order.
            Object listView = field(host, "mListView");
            if (listView != null) {
                call(listView, "invalidateItemDecorations");
                call(listView, "requestLayout");
                if (listView instanceof View) {
                    ((View) listView).post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs later, outside apply's try block, so errors here are swallowed
                            // instead of escaping on the view's thread.
                            try {
                                call(proxyAdapter, "updateGroupInfo");
                                call(listView, "invalidateItemDecorations");
                                call(listView, "invalidate");
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                }
            }
            // A copy is stored so later changes to mHeaders show up in the identity comparison
            // made by sameOrder.
            LAST_ORDER.put(host, new ArrayList<Object>(ordered));
            XLog.i("reordered " + ordered.size() + " headers\n" + dump(sorted));
            return true;
        } catch (Throwable t) {
            XLog.e("reorder failed, keeping native order", t);
            return false;
        }
    }
    /**
     * Compares element identity, not equals, so only the same header objects in the same positions
     * count as the same order.
     */
    private static boolean sameOrder(List<Object> a, List<Object> b) {
        if (a.size() != b.size())
            return false;
        for (int i = 0; i < b.size(); i++)
            if (a.get(i) != b.get(i))
                return false;
        return true;
    }
    /**
     * Clears and refills the live list; any failure returns false so apply can install a new list
     * instead.
     */
    private static boolean replaceContent(List<Object> current, List<Object> ordered) {
        try {
            current.clear();
            current.addAll(ordered);
            return true;
        } catch (Throwable t) {
            XLog.w("mHeaders is not mutable: " + t);
            return false;
        }
    }
    /**
     * A null adapter is ignored, and failures are logged rather than thrown.
     */
    private static void notifyAdapter(Object adapter) {
        if (adapter == null)
            return;
        // Update the group info before notifying so the next layout pass
        // sees the reordered groupIds.
        try {
            call(adapter, "updateGroupInfo");
            call(adapter, "notifyDataSetChanged");
        } catch (Throwable t) {
            XLog.e("notify adapter failed", t);
        }
    }
    /**
     * Invokes a no-argument method declared on the class or a superclass. A missing method returns
     * null silently, as does a null obj (e.g. a host without a proxy adapter); other failures are
     * logged and return null.
     */
    private static Object call(Object obj, String name) {
        if (obj == null)
            return null;
        Class<?> cls = obj.getClass();
        while (cls != null)
            try {
                Method m = cls.getDeclaredMethod(name);
                m.setAccessible(true);
                return m.invoke(obj);
            } catch (NoSuchMethodException e) {
                cls = cls.getSuperclass();
            } catch (Throwable t) {
                XLog.e("call " + name + " failed", t);
                return null;
            }
        return null;
    }
    /**
     * Tries a public getActivity() method first, then the mContext field; returns null when
     * neither gives an Activity.
     */
    static Activity activity(Object host) {
        try {
            Object value = host.getClass().getMethod("getActivity").invoke(host);
            if (value instanceof Activity)
                return (Activity) value;
        } catch (Throwable ignored) {
        }
        Object ctx = field(host, "mContext");
        return ctx instanceof Activity ? (Activity) ctx : null;
    }
    /**
     * One log line per Item with its group, slot, id and title, in the order given.
     */
    static String dump(List<Item> items) {
        StringBuilder out = new StringBuilder();
        for (Item item : items)
            out.append("  g").append(item.group).append(" s").append(item.slot)
                    .append(" id=").append(item.idName).append(" title=").append(item.title).append('\n');
        return out.toString();
    }
    /**
     * Working record for one header. The defaults EXTRAS and 999 make an unmatched header sort
     * after all placed rows, and the empty-string defaults keep equals and contains calls on
     * idName and title safe.
     */
    static final class Item {
        /**
         * The host's own header object; this is what ends up in the rewritten list.
         */
        Object header;
        String idName = "";
        String title = "";
        int group = EXTRAS;
        int slot = 999;
        /**
         * Position in the incoming header list; added rows use 0 or values near Integer.MAX_VALUE
         * to sort first or last within their slot.
         */
        int originalIndex = 0;
    }
}
