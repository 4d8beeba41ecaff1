/*
 * Stand-in for Settings' wireless page (connection and sharing): a sub-page whose rows are the
 * preferences of its screen, built when the view is made as the page's preference XML would be.
 * getPreferenceScreen gives the screen. onViewCreated and onResume run through the Xposed
 * stand-in's hooks of this class, and inside them through those of the base.
 */
package com.android.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import com.android.settingslib.miuisettings.preference.Preference;
import com.android.settingslib.miuisettings.preference.PreferenceScreen;

import de.robv.android.xposed.XposedBridge;

public class MiuiWirelessSettings extends SettingsPreferenceFragment {
    /** The page's rows in order: title, key, and "switch" for a row with a widget. */
    private static final String[][] ROWS = {
            {"飞行模式", "airplane_mode", "switch"},
            {"投屏", "wireless_display"},
            {"打印", "print_settings"},
            {"VPN", "vpn_settings"},
            {"私人 DNS", "private_dns_settings"},
            {"NFC", "toggle_nfc", "switch"},
    };

    private PreferenceScreen mScreen;

    @Override
    protected ListAdapter onCreateAdapter(Context context) {
        mScreen = new PreferenceScreen();
        for (String[] row : ROWS) {
            Preference preference = new Preference(context);
            preference.setTitle(row[0]);
            preference.setKey(row[1]);
            if (row.length > 2) {
                preference.setWidgetLayoutResource(R.layout.page_widget);
            }
            mScreen.addPreference(preference);
        }
        return mScreen.getRootAdapter();
    }

    /** The page's rows; null before the view is made. */
    public PreferenceScreen getPreferenceScreen() {
        return mScreen;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        XposedBridge.invokeHooked(MiuiWirelessSettings.class, "onViewCreated",
                new Class<?>[]{View.class, Bundle.class}, this, new Object[]{view, savedInstanceState}, a -> {
                    super.onViewCreated((View) a[0], (Bundle) a[1]);
                    return null;
                });
    }

    @Override
    public void onResume() {
        XposedBridge.invokeHooked(MiuiWirelessSettings.class, "onResume", new Class<?>[0], this,
                new Object[0], a -> {
                    super.onResume();
                    return null;
                });
    }
}
