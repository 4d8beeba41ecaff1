/*
 * The wireless page through the hooks: the airplane row goes and the rest stays, with the
 * rule it rests on: a row goes when its title holds 飞行模式 or its key holds airplane or
 * flight_mode, anywhere in the text.
 */
package io.github.torratia.settingslayout;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.android.settings.MiuiWirelessSettings;
import com.android.settings.SettingsActivity;
import com.android.settingslib.miuisettings.preference.Preference;
import com.android.settingslib.miuisettings.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WirelessPageTest {
    @Before
    public void load() throws Throwable {
        HostExample.host();
    }

    /** The titles of the rows the page shows. */
    static List<String> shownTitles(MiuiWirelessSettings page) {
        ViewGroup rows = (ViewGroup) page.getListView().getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void airplaneRowGoesTheRestStays() {
        SettingsActivity page = HostExample.openPage(MiuiWirelessSettings.class, "连接与共享").get();
        assertEquals(Arrays.asList("投屏", "打印", "VPN", "私人 DNS", "NFC"),
                shownTitles(HostExample.shown(page)));
    }

    @Test
    public void rowsGoByTitleOrKeySubstring() {
        ActivityController<SettingsActivity> controller =
                HostExample.openPage(MiuiWirelessSettings.class, "连接与共享");
        MiuiWirelessSettings page = HostExample.shown(controller.get());
        PreferenceScreen screen = page.getPreferenceScreen();
        while (screen.getPreferenceCount() > 0) {
            screen.removePreference(screen.getPreference(0));
        }
        String[][] rows = {
                // gone: the title holds 飞行模式, the key holds airplane or flight_mode
                {"开启飞行模式时", "reminder"}, {"WLAN", "toggle_airplane_mode"}, {"热点", "keep_flight_mode_hotspot"},
                // kept: near misses, and a row with neither title nor key
                {"飞行", "flight"}, {"模式", "airplan"}, {"", null},
        };
        for (String[] row : rows) {
            Preference preference = new Preference(controller.get());
            preference.setTitle(row[0]);
            preference.setKey(row[1]);
            screen.addPreference(preference);
        }
        controller.pause().resume();
        assertEquals(Arrays.asList("飞行", "模式", ""), shownTitles(page));
    }
}
