/*
 * The about page through the hooks: one 通用 entry, whose tap opens OtherPersonalSettings in a
 * sub-page, styled like the page's first plain row, however often the page resumes; with the rules
 * it rests on: the first plain row is the first titled row that is no category and has no widget,
 * and without one the entry is a plain preference with the miuix layout. The about page also gets
 * no intro card.
 */
package io.github.torratia.settingslayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import com.android.settings.R;
import com.android.settings.SettingsActivity;
import com.android.settings.device.MiuiMyDeviceSettings;
import com.android.settings.personal.OtherPersonalSettings;
import com.android.settingslib.miuisettings.preference.Preference;
import com.android.settingslib.miuisettings.preference.PreferenceCategory;
import com.android.settingslib.miuisettings.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AboutPageTest {
    /**
     * A row class of the page's own, to see the entry take the first plain row's class; it
     * declares a resource-id title overload, which does not take the entry's text title.
     */
    public static class InfoRow extends Preference {
        private final Context context;

        public InfoRow(Context context) {
            super(context);
            this.context = context;
        }

        public void setTitle(int titleRes) {
            setTitle(context.getText(titleRes));
        }
    }

    private ActivityController<SettingsActivity> controller;
    private PreferenceScreen screen;

    @Before
    public void open() throws Throwable {
        HostExample.host();
        controller = HostExample.openPage(MiuiMyDeviceSettings.class, "我的设备");
        screen = HostExample.<MiuiMyDeviceSettings>shown(controller.get()).getPreferenceScreen();
    }

    /** The rows keyed as the module's entry. */
    private List<Preference> entries() {
        List<Preference> found = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if ("ios_general".equals(screen.getPreference(i).getKey())) found.add(screen.getPreference(i));
        }
        return found;
    }

    /** Empties the page, adds ROWS and resumes it, and returns the one entry. */
    private Preference entryAfterResume(Preference... rows) {
        while (screen.getPreferenceCount() > 0) {
            screen.removePreference(screen.getPreference(0));
        }
        for (Preference row : rows) {
            screen.addPreference(row);
        }
        controller.pause().resume();
        assertEquals(1, entries().size());
        return entries().get(0);
    }

    private Preference row(Preference row, String title, int widget) {
        row.setTitle(title);
        row.setWidgetLayoutResource(widget);
        return row;
    }

    @Test
    public void oneGeneralEntryLikeTheFirstPlainRow() {
        controller.pause().resume();
        assertEquals(1, entries().size());
        Preference entry = entries().get(0);
        assertEquals(controller.get().getString(R.string.other_advanced_settings), entry.getTitle());
        assertEquals("com.android.settings.personal.OtherPersonalSettings", entry.getFragment());
        assertEquals(R.layout.page_info_row, entry.getLayoutResource());
    }

    @Test
    public void tapOnTheEntryOpensOtherPersonalSettings() {
        Intent opened = HostExample.tapRow(controller.get(), "通用");
        SettingsActivity general = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        assertEquals(OtherPersonalSettings.class, HostExample.shown(general).getClass());
        assertEquals("通用", general.getTitle().toString());
    }

    @Test
    public void styleFromTheFirstPlainRowElseTheDefault() {
        Context context = controller.get();
        Preference category = row(new PreferenceCategory(context), "基本信息", 0);
        Preference valued = row(new Preference(context), "设备名称", R.layout.page_widget);
        Preference plain = row(new InfoRow(context), "处理器", 0);
        plain.setLayoutResource(R.layout.page_info_row);
        // the category, the row with a widget and the untitled row are passed over
        Preference entry = entryAfterResume(category, valued, new Preference(context), plain);
        assertEquals(InfoRow.class, entry.getClass());
        assertEquals(R.layout.page_info_row, entry.getLayoutResource());
        assertEquals(context.getString(R.string.other_advanced_settings), entry.getTitle());

        entry = entryAfterResume(category, valued);
        assertEquals(Preference.class, entry.getClass());
        assertEquals(R.layout.miuix_preference_layout, entry.getLayoutResource());
    }

    @Test
    public void aboutPageGetsNoIntroCard() {
        assertNull(controller.get().getWindow().getDecorView().findViewWithTag("ios_intro_card"));
    }
}
