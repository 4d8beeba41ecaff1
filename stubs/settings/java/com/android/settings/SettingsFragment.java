/*
 * Stand-in for the Settings home fragment. It loads the home headers (grouped as on the device),
 * shows them in mListView through MiuiSettings.HeaderAdapter with the card decoration, and narrows
 * the card margins on small screens. buildAdapter, onViewCreated, onResume, onPause, onDestroy and
 * updateCardGroupMarginForSmallScreen run through the hooks.
 */
package com.android.settings;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.settingslib.miuisettings.preference.PreferenceActivity.Header;

import de.robv.android.xposed.XposedBridge;

import java.util.ArrayList;
import java.util.List;

import miuix.recyclerview.card.CardItemDecoration;
import miuix.recyclerview.widget.RecyclerView;

public class SettingsFragment extends Fragment {
    /** Screens narrower than this (dp) get the narrow card margin. */
    private static final int SMALL_SCREEN_DP = 360;
    private static final Class<?>[] NONE = {};

    List<Header> mHeaders;
    RecyclerView mListView;
    MiuiSettings.HeaderAdapter mHeaderAdapter;
    /** The adapter the list shows: on the device a wrapper around mHeaderAdapter, here that adapter. */
    RecyclerView.Adapter<?> mProxyAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHeaders = loadHeaders();
    }

    /** The home rows in the device's order; rows with one groupId share a card. */
    private List<Header> loadHeaders() {
        List<Header> headers = new ArrayList<>();
        add(headers, 0, R.id.mi_account_settings, R.string.mi_account_settings_title, R.drawable.ic_mi_account, "accounts.XiaomiAccountSettings");
        add(headers, 1, R.id.my_device, R.string.my_device_title, R.drawable.ic_my_device, "device.MiuiMyDeviceSettings");
        add(headers, 2, R.id.msim_settings, R.string.msim_settings_title, R.drawable.ic_msim_settings, "sim.MsimSettings");
        add(headers, 2, R.id.wifi_settings, R.string.wifi_settings_title, R.drawable.ic_wifi_settings, "wifi.WifiSettings");
        add(headers, 2, R.id.bluetooth_settings, R.string.bluetooth_settings_title, R.drawable.ic_bluetooth_settings, "bluetooth.BluetoothSettings");
        add(headers, 2, R.id.vpn_settings, R.string.vpn_settings_title, R.drawable.ic_vpn_settings, "vpn2.VpnSettings");
        add(headers, 2, R.id.wireless_settings, R.string.wireless_settings_title, R.drawable.ic_wireless_settings, "MiuiWirelessSettings");
        add(headers, 3, R.id.lock_screen_settings, R.string.lock_screen_settings_title, R.drawable.ic_lock_screen_settings, "lockscreen.LockScreenSettings");
        add(headers, 3, R.id.notification_settings, R.string.notification_settings_title, R.drawable.ic_notification_settings, "notification.NotificationSettings");
        add(headers, 3, R.id.wallpaper_settings, R.string.wallpaper_settings_title, R.drawable.ic_wallpaper_settings, "wallpaper.WallpaperSettings");
        add(headers, 3, R.id.display_settings, R.string.display_settings_title, R.drawable.ic_display_settings, "display.DisplaySettings");
        add(headers, 3, R.id.sound_settings, R.string.sound_settings_title, R.drawable.ic_sound_settings, "sound.SoundSettings");
        add(headers, 4, R.id.security_settings, R.string.security_settings_title, R.drawable.ic_security_settings, "security.SecuritySettings");
        add(headers, 4, R.id.battery_settings_new, R.string.battery_settings_title, R.drawable.ic_battery_settings, "battery.BatterySettings");
        add(headers, 4, R.id.application_settings, R.string.application_settings_title, R.drawable.ic_application_settings, "applications.AppSettings");
        add(headers, 4, R.id.screen_time_settings, R.string.screen_time_settings_title, R.drawable.ic_screen_time_settings, "usagestats.ScreenTimeSettings");
        add(headers, 5, R.id.wallet_settings, R.string.wallet_settings_title, R.drawable.ic_wallet_settings, "wallet.WalletSettings");
        add(headers, 5, R.id.minors_mode, R.string.minors_mode_title, R.drawable.ic_minors_mode, "minors.MinorsModeSettings");
        add(headers, 5, R.id.accessibility_settings, R.string.accessibility_settings_title, R.drawable.ic_accessibility_settings, "accessibility.AccessibilitySettings");
        add(headers, 5, R.id.special_features, R.string.special_features_title, R.drawable.ic_special_features, "features.SpecialFeatures");
        add(headers, 5, R.id.other_advanced_settings, R.string.other_advanced_settings, R.drawable.ic_other_advanced_settings, "personal.OtherPersonalSettings");
        return headers;
    }

    private void add(List<Header> headers, int groupId, int id, int titleRes, int iconRes, String page) {
        Header header = new Header();
        header.id = id;
        header.titleRes = titleRes;
        header.title = getResources().getText(titleRes);
        header.iconRes = iconRes;
        header.fragment = "com.android.settings." + page;
        header.groupId = groupId;
        headers.add(header);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = new RecyclerView(getActivity());
        mListView.setBackgroundColor(getActivity().getColor(R.color.home_list_background));
        mListView.addItemDecoration(new CardItemDecoration(getActivity()));
        return mListView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        XposedBridge.invokeHooked(SettingsFragment.class, "onViewCreated",
                new Class<?>[] {View.class, Bundle.class}, this, new Object[] {view, savedInstanceState}, a -> {
                    super.onViewCreated((View) a[0], (Bundle) a[1]);
                    buildAdapter();
                    updateCardGroupMarginForSmallScreen();
                    return null;
                });
    }

    /** Puts the headers into a new adapter, with the values the device reads from its services. */
    public void buildAdapter() {
        XposedBridge.invokeHooked(SettingsFragment.class, "buildAdapter", NONE, this, new Object[0], a -> {
            mHeaderAdapter = ((MiuiSettings) getActivity()).new HeaderAdapter(mHeaders);
            mHeaderAdapter.setHeaderValue(R.id.my_device, "HyperOS 2");
            mHeaderAdapter.setHeaderValue(R.id.wifi_settings, "Xiaomi-5G");
            mHeaderAdapter.setHeaderValue(R.id.bluetooth_settings, "已关闭");
            mHeaderAdapter.setHeaderValue(R.id.application_settings, "3");
            mProxyAdapter = mHeaderAdapter;
            mListView.setAdapter(mProxyAdapter);
            return null;
        });
    }

    /** Narrow screens get the narrow side margin on the list's cards. */
    public void updateCardGroupMarginForSmallScreen() {
        XposedBridge.invokeHooked(SettingsFragment.class, "updateCardGroupMarginForSmallScreen", NONE, this,
                new Object[0], a -> {
                    Resources res = getResources();
                    boolean small = res.getConfiguration().screenWidthDp < SMALL_SCREEN_DP;
                    int start = res.getDimensionPixelSize(small ? R.dimen.card_group_margin_horizontal
                            : R.dimen.miuix_recyclerview_card_group_margin_start);
                    int end = res.getDimensionPixelSize(small ? R.dimen.card_group_margin_horizontal
                            : R.dimen.miuix_recyclerview_card_group_margin_end);
                    for (int i = 0; i < mListView.getItemDecorationCount(); i++) {
                        if (mListView.getItemDecorationAt(i) instanceof CardItemDecoration) {
                            CardItemDecoration card = (CardItemDecoration) mListView.getItemDecorationAt(i);
                            card.setCardMarginStart(start);
                            card.setCardMarginEnd(end);
                        }
                    }
                    mListView.invalidateItemDecorations();
                    return null;
                });
    }

    @Override
    public void onResume() {
        XposedBridge.invokeHooked(SettingsFragment.class, "onResume", NONE, this, new Object[0], a -> {
            super.onResume();
            return null;
        });
    }

    @Override
    public void onPause() {
        XposedBridge.invokeHooked(SettingsFragment.class, "onPause", NONE, this, new Object[0], a -> {
            super.onPause();
            return null;
        });
    }

    @Override
    public void onDestroy() {
        XposedBridge.invokeHooked(SettingsFragment.class, "onDestroy", NONE, this, new Object[0], a -> {
            super.onDestroy();
            return null;
        });
    }
}
