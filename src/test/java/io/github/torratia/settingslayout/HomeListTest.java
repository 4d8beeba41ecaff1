/*
 * The home list through the hooks: the entry installs the page modules once and only for
 * Settings, the list is regrouped on build and resume and gains the module's rows once each, then
 * the slot rules HeaderData.parse rests on.
 */
package io.github.torratia.settingslayout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.res.ResourcesImpl;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.settings.MiuiSettings;
import com.android.settings.R;
import com.android.settings.SettingsFragment;
import com.android.settingslib.miuisettings.preference.PreferenceActivity.Header;

import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import miuix.recyclerview.card.CardItemDecoration;
import miuix.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeListTest {
    @Before
    public void load() throws Throwable {
        // Runs before each test; the static helpers below assume the host is already in place.
        HostExample.host();
    }

    /** Opens the home page and returns its fragment, with posted work run. */
    static Fragment openHome() {
        // setup() takes the activity through create, start and resume, then fragmentOf runs the
        // looper before reading the fragment.
        return fragmentOf(Robolectric.buildActivity(MiuiSettings.class).setup().get());
    }

    static Fragment fragmentOf(Activity home) {
        // Idling first means work the page posted to the main looper has run before callers
        // inspect the fragment or its list.
        shadowOf(Looper.getMainLooper()).idle();
        return home.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static ViewGroup list(Fragment home) {
        // Reads the fragment's private mListView by reflection; its children are the rows the list
        // currently shows.
        return (ViewGroup) HeaderData.field(home, "mListView");
    }

    /** The titles the list shows, in order. */
    static List<String> shown(Fragment home) {
        List<String> titles = new ArrayList<>();
        ViewGroup list = list(home);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must hold an android.R.id.title TextView, or this lookup fails.
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        return titles;
    }

    /**
     * Counts the Xposed callbacks on one declared method by reading XposedBridge's private HOOKS
     * map, keyed by Member. A method never hooked has no entry and counts 0. getDeclaredMethod
     * throws if no method declared on cls itself has that name and those parameter types.
     */
    static int hooks(Class<?> cls, String name, Class<?>... types) throws Exception {
        Field table = XposedBridge.class.getDeclaredField("HOOKS");
        table.setAccessible(true);
        List<?> hooks = ((Map<?, List<?>>) table.get(null)).get((Member) cls.getDeclaredMethod(name, types));
        return hooks == null ? 0 : hooks.size();
    }

    private static int[] hookCounts() throws Exception {
        Class<?> f = SettingsFragment.class;
        // The order matters: the expected array in the install test gives a count for each of
        // these eleven methods, position by position.
        return new int[] {
            hooks(f, "buildAdapter"), hooks(f, "onViewCreated", View.class, Bundle.class), hooks(f, "onResume"),
            hooks(f, "onPause"), hooks(f, "onDestroy"), hooks(f, "updateCardGroupMarginForSmallScreen"),
            hooks(MiuiSettings.HeaderAdapter.class, "onBindViewHolder", MiuiSettings.HeaderViewHolder.class, int.class),
            hooks(MiuiSettings.HeaderAdapter.class, "setIcon", MiuiSettings.HeaderViewHolder.class, Header.class),
            hooks(CardItemDecoration.class, "getItemOffsets", android.graphics.Rect.class, View.class,
                    RecyclerView.class, RecyclerView.State.class),
            hooks(ResourcesImpl.class, "loadDrawable", android.content.res.Resources.class,
                    android.util.TypedValue.class, int.class, int.class, android.content.res.Resources.Theme.class),
            hooks(Activity.class, "onResume"),
        };
    }

    /** One hook per page-module method, not added to by another load of any package. */
    @Test
    public void entryInstallsEveryPageModuleOnceAndOnlyForSettings() throws Throwable {
        int[] installed = hookCounts();
        // onBindViewHolder carries three hooks and every other method carries one.
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1}, installed);
        // Clears Hook's private static installed flag, so a load of another package would get the
        // chance to install; the flag must still be false afterwards.
        Field done = Hook.class.getDeclaredField("installed");
        done.setAccessible(true);
        done.setBoolean(null, false);
        try {
            HostExample.load("com.android.systemui");
            assertFalse(done.getBoolean(null));
        } finally {
            // Restoring true makes the Settings load below, and later tests, see the module as
            // already installed even if the assertion failed.
            done.setBoolean(null, true);
        }
        HostExample.load("com.android.settings");
        // With the flag set, loading Settings again must leave every count unchanged.
        assertArrayEquals(installed, hookCounts());
    }

    /** Sorted by group and slot with groupId 101 + group; unchanged on resume; refresh rewrites. */
    @Test
    public void homeListRegroupedOnBuildAndResume() {
        ActivityController<MiuiSettings> controller = Robolectric.buildActivity(MiuiSettings.class).setup();
        Fragment home = fragmentOf(controller.get());
        // The shown titles must match the headers one to one and in order.
        List<Object> headers = HeaderData.readHeaders(home);
        List<String> titles = shown(home);
        assertEquals(titles.size(), headers.size());
        // Starts at 1 to compare neighbours: groupIds never decrease down the list, and each row's
        // title equals its header's.
        for (int i = 1; i < headers.size(); i++) {
            assertEquals(titles.get(i), HeaderData.field(headers.get(i), "title").toString());
            assertTrue((Integer) HeaderData.field(headers.get(i - 1), "groupId")
                    <= (Integer) HeaderData.field(headers.get(i), "groupId"));
        }
        // The first row has groupId 101, which is group 0 plus the 101 offset.
        assertEquals(101, HeaderData.field(headers.get(0), "groupId"));
        // WLAN must come directly after the airplane row.
        assertEquals(titles.indexOf("飞行模式") + 1, titles.indexOf("WLAN"));
        assertEquals("特色功能", titles.get(titles.size() - 1));
        // The last row is the extras entry, whose groupId is 101 + HeaderData.EXTRAS.
        assertEquals(101 + HeaderData.EXTRAS, HeaderData.field(headers.get(titles.size() - 1), "groupId"));

        List<Object> before = new ArrayList<>(headers);
        controller.pause().resume();
        // A plain pause and resume leaves the header list equal to the copy taken before.
        assertEquals(before, HeaderData.readHeaders(home));
        // refresh rebuilds the list: the titles stay the same, yet the airplane row gets a new
        // header object while WLAN keeps its own, as the checks below show.
        HeaderData.refresh(home);
        List<Object> after = HeaderData.readHeaders(home);
        assertEquals(titles, shown(home));
        assertNotSame(before.get(titles.indexOf("飞行模式")), after.get(titles.indexOf("飞行模式")));
        assertSame(before.get(titles.indexOf("WLAN")), after.get(titles.indexOf("WLAN")));
    }

    /** Every added row once, each only when its condition holds, none doubled on later passes. */
    @Test
    public void rowsAddedOnceEachWhenTheirConditionsHold() {
        Fragment home = openHome();
        // These are the titles of the rows the module adds; each must appear exactly once.
        List<String> added = Arrays.asList("飞行模式", "勿扰模式", "Camera", "Search", "Xiaomi Cloud", "互联互通");
        List<String> titles = shown(home);
        for (String title : added) assertEquals(title, 1, Collections.frequency(titles, title));
        assertFalse(titles.contains("Software update"));
        assertFalse(titles.contains("Buds 5"));

        Activity activity = home.getActivity();
        // A non-blank miui_new_version and a fake headset name should bring in the update and
        // headset rows; refreshing twice checks that the second pass doubles nothing.
        Settings.Global.putString(activity.getContentResolver(), "miui_new_version", "OS2.0.1");
        Settings.Global.putString(activity.getContentResolver(), "ilayout_fake_headset", "Buds 5");
        HeaderData.refresh(home);
        HeaderData.refresh(home);
        titles = shown(home);
        for (String title : added) assertEquals(title, 1, Collections.frequency(titles, title));
        assertEquals(1, Collections.frequency(titles, "Software update"));
        assertEquals(1, Collections.frequency(titles, "Buds 5"));
        // a native focus row, whatever its title's language, is not doubled
        for (HeaderData.Item item : HeaderData.parse(activity,
                new ArrayList<>(Arrays.asList(header(R.id.focus_mode_settings, "Focus"))))) {
            assertNotEquals("focus_mode", item.idName);
        }

        // Removing the camera and zen-mode activities, and blanking the version to a single space,
        // should drop the Camera, 勿扰模式 and Software update rows while Search stays.
        shadowOf(activity.getPackageManager()).removeActivity(
                new ComponentName("com.android.camera", "com.android.camera.CameraPreferenceActivity"));
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName("com.android.settings",
                "com.android.settings.Settings$ZenModeSettingsActivity"));
        Settings.Global.putString(activity.getContentResolver(), "miui_new_version", " ");
        HeaderData.refresh(home);
        titles = shown(home);
        assertFalse(titles.contains("Camera"));
        assertFalse(titles.contains("勿扰模式"));
        assertFalse(titles.contains("Software update"));
        assertTrue(titles.contains("Search"));
    }

    private static Header header(int id, String title) {
        // Builds a bare header. Id 0 matches no resource id, so the title alone decides its place.
        Header header = new Header();
        header.id = id;
        header.title = title;
        header.fragment = "com.android.settings.Page";
        return header;
    }

    /** Group * 1000 + slot of each header, as parse places it. */
    private static List<Integer> places(Header... headers) {
        // A created activity that is not yet resumed supplies the context that parse needs.
        Activity activity = Robolectric.buildActivity(MiuiSettings.class).create().get();
        List<Integer> places = new ArrayList<>();
        List<HeaderData.Item> items = HeaderData.parse(activity, new ArrayList<>(Arrays.asList(headers)));
        for (Header header : headers) {
            for (HeaderData.Item item : items) {
                // Items are matched back to the input headers by identity, and each is encoded as
                // group * 1000 + slot, so group 3 slot 4 gives 3004. A header that parse drops
                // adds no entry.
                if (item.header == header) places.add(item.group * 1000 + item.slot);
            }
        }
        return places;
    }

    /** Ids claim slots before titles; keys under three characters match only a whole title. */
    @Test
    public void slotsByIdThenTitleWithShortKeysWhole() {
        // The wifi id gives 3003 and special_features gives 3004 even though both titles are 蓝牙.
        // "AI" and "ai" both reach 4016, so the whole-title match ignores case. "AI 助手" and 游戏中心
        // fall to 9999, and 屏幕 使用时间 lands at 5021.
        assertEquals(Arrays.asList(3003, 3004, 3008, 4016, 4016, 9999, 9999, 5021),
                places(header(R.id.wifi_settings, "蓝牙"), header(R.id.special_features, "蓝牙"),
                        header(0, "VPN 与代理"), header(0, "AI"), header(0, "ai"), header(0, "AI 助手"),
                        header(0, "游戏中心"), header(0, "屏幕 使用时间")));
    }

    /** Each override branch, in order: a wallet id wins over a 高级设置 title. */
    @Test
    public void overridesReplaceGroupAndSlot() {
        // wallet_settings gets 7001 although its title is 高级设置, and that title on special_features
        // gives 7003. other_advanced_settings gets 7002, minors_mode 7004, and accessibility and
        // interconnection 4003 and 4004.
        assertEquals(Arrays.asList(7001, 7002, 7004, 7003, 4003, 4004),
                places(header(R.id.wallet_settings, "高级设置"), header(R.id.other_advanced_settings, "通用"),
                        header(R.id.minors_mode, "未成年人模式"), header(R.id.special_features, "高级设置"),
                        header(R.id.accessibility_settings, "无障碍"), header(R.id.interconnection_settings, "互联")));
    }
}
