/*
 * Stand-in for Settings' about page (my device): a sub-page whose rows are the preferences of its
 * screen, built when the view is made as the page's preference XML would be: a category, a row
 * with a value widget, then plain information rows (layout page_info_row). getPreferenceScreen
 * gives the screen. onViewCreated and onResume run through the Xposed stand-in's hooks of this
 * class, and inside them through those of the base.
 */
package com.android.settings.device;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import com.android.settings.R;
import com.android.settings.SettingsPreferenceFragment;
import com.android.settingslib.miuisettings.preference.Preference;
import com.android.settingslib.miuisettings.preference.PreferenceCategory;
import com.android.settingslib.miuisettings.preference.PreferenceScreen;

import de.robv.android.xposed.XposedBridge;

public class MiuiMyDeviceSettings extends SettingsPreferenceFragment {
    /** The information rows after the category and the device name: title, key. */
    private static final String[][] INFO = {
            {"系统版本", "miui_version"},
            {"处理器", "device_cpu"},
            {"运行内存", "device_memory"},
            {"存储空间", "storage"},
    };

    private PreferenceScreen mScreen;

    @Override
    protected ListAdapter onCreateAdapter(Context context) {
        mScreen = new PreferenceScreen();
        add(new PreferenceCategory(context), "基本信息", "basic_info");
        add(new Preference(context), "设备名称", "device_name").setWidgetLayoutResource(R.layout.page_widget);
        for (String[] row : INFO) {
            add(new Preference(context), row[0], row[1]).setLayoutResource(R.layout.page_info_row);
        }
        return mScreen.getRootAdapter();
    }

    private Preference add(Preference preference, String title, String key) {
        preference.setTitle(title);
        preference.setKey(key);
        mScreen.addPreference(preference);
        return preference;
    }

    /** The page's rows; null before the view is made. */
    public PreferenceScreen getPreferenceScreen() {
        return mScreen;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        XposedBridge.invokeHooked(MiuiMyDeviceSettings.class, "onViewCreated",
                new Class<?>[]{View.class, Bundle.class}, this, new Object[]{view, savedInstanceState}, a -> {
                    super.onViewCreated((View) a[0], (Bundle) a[1]);
                    return null;
                });
    }

    @Override
    public void onResume() {
        XposedBridge.invokeHooked(MiuiMyDeviceSettings.class, "onResume", new Class<?>[0], this,
                new Object[0], a -> {
                    super.onResume();
                    return null;
                });
    }
}
