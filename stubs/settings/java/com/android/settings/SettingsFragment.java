/*
 * Stand-in for the Settings home fragment. It loads the home headers (grouped as on the device),
 * shows them in mListView through MiuiSettings.HeaderAdapter with the card decoration, and narrows
 * the card margins on small screens. buildAdapter, onViewCreated, onResume, onPause, onDestroy and
 * updateCardGroupMarginForSmallScreen run through the hooks. Above the list sits the search box
 * (mAnchorView); a tap on it starts the search action mode, whose callback (mSearchCallback, run
 * through the hooks) puts the search row with mSearchInput on top of the page while it lives.
 */
package com.android.settings;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.settingslib.miuisettings.preference.PreferenceActivity.Header;

import de.robv.android.xposed.XposedBridge;

import java.util.ArrayList;
import java.util.List;

import miuix.recyclerview.card.CardItemDecoration;
import miuix.recyclerview.widget.RecyclerView;
import miuix.view.SearchActionMode;

/**
 * The fragment depends on its callbacks running in order. onCreate fills mHeaders, and add reads
 * the title text through getResources, so the fragment must already be attached. onCreateView then
 * makes mListView and the search box, and only after that can onViewCreated build the adapter and
 * set the card margins, since both use mListView. buildAdapter casts getActivity to MiuiSettings
 * to make its inner HeaderAdapter, so this fragment can only run inside that activity. While
 * searching, the search row sits as child 0 of the page's vertical LinearLayout.
 */
public class SettingsFragment extends Fragment {
    /** Screens narrower than this (dp) get the narrow card margin. */
    private static final int SMALL_SCREEN_DP = 360;
    private static final Class<?>[] NONE = {};

    List<Header> mHeaders;
    RecyclerView mListView;
    MiuiSettings.HeaderAdapter mHeaderAdapter;
    /** The adapter the list shows: on the device a wrapper around mHeaderAdapter, here that adapter. */
    RecyclerView.Adapter<?> mProxyAdapter;
    /** The search box above the list; a tap starts the search. */
    TextView mAnchorView;
    SearchCallback mSearchCallback = new SearchCallback();
    /** True while the search action mode lives. */
    boolean mIsInActionMode;
    /** The search field, on the page while searching; null otherwise. */
    EditText mSearchInput;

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
        return homeLayout();
    }

    /** The page: the search box, then the list. */
    private View homeLayout() {
        LinearLayout home = new LinearLayout(getActivity());
        home.setOrientation(LinearLayout.VERTICAL);
        home.setBackgroundColor(getActivity().getColor(R.color.home_list_background));
        mAnchorView = new TextView(getActivity());
        mAnchorView.setHint(R.string.search_hint);
        mAnchorView.setGravity(Gravity.CENTER);
        mAnchorView.setBackgroundResource(R.drawable.home_search_box);
        mAnchorView.setOnClickListener(v -> startActionMode(mSearchCallback));
        int margin = getResources().getDimensionPixelSize(R.dimen.search_box_margin);
        LinearLayout.LayoutParams box = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.search_box_height));
        box.setMargins(margin, margin / 2, margin, 0);
        home.addView(mAnchorView, box);
        home.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return home;
    }

    /** Starts the search action mode; null if the callback declines it. */
    public SearchActionMode startActionMode(SearchActionMode.Callback callback) {
        SearchActionMode mode = new SearchActionMode(callback);
        return mode.start() ? mode : null;
    }

    /** The search mode's callback: shows the search row while the mode lives. */
    public class SearchCallback implements SearchActionMode.Callback {
        @Override
        public boolean onCreateActionMode(SearchActionMode mode) {
            return (Boolean) XposedBridge.invokeHooked(SearchCallback.class, "onCreateActionMode",
                    new Class<?>[] {SearchActionMode.class}, this, new Object[] {mode}, a -> {
                        SearchActionMode created = (SearchActionMode) a[0];
                        LinearLayout row = new LinearLayout(getActivity());
                        int margin = getResources().getDimensionPixelSize(R.dimen.search_box_margin);
                        row.setPadding(margin, margin / 2, margin, 0);
                        mSearchInput = new EditText(getActivity());
                        mSearchInput.setHint(R.string.search_hint);
                        row.addView(mSearchInput, new LinearLayout.LayoutParams(0,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                        TextView cancel = new TextView(getActivity());
                        cancel.setId(R.id.search_cancel);
                        cancel.setText(R.string.search_cancel);
                        cancel.setOnClickListener(v -> created.finish());
                        row.addView(cancel);
                        ((ViewGroup) getView()).addView(row, 0);
                        created.setCustomView(row);
                        mAnchorView.setVisibility(View.GONE);
                        mIsInActionMode = true;
                        return true;
                    });
        }

        @Override
        public void onDestroyActionMode(SearchActionMode mode) {
            XposedBridge.invokeHooked(SearchCallback.class, "onDestroyActionMode",
                    new Class<?>[] {SearchActionMode.class}, this, new Object[] {mode}, a -> {
                        mIsInActionMode = false;
                        mSearchInput = null;
                        mAnchorView.setVisibility(View.VISIBLE);
                        return null;
                    });
        }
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
