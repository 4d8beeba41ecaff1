/*
 * Top-bar jobs through the hooks: the sub-page top bar, the header top bar and the
 * forced material blur, with the rules they rest on: no divider at the top or with the
 * divider setting off, and the alpha and radius settings clamped.
 */
package io.github.torratia.settingslayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.android.settings.SettingsActivity;

import java.time.Duration;
import java.util.Map;

import miuix.core.util.HyperMaterialUtils;
import miuix.core.util.MiuiBlurUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test writes ilayout_ global settings, opens the 通用 sub-page and reads the bar's background
 * colour and the blur radius recorded for a view.
 */
@RunWith(RobolectricTestRunner.class)
public class TopBarTest {
    private Context app;

    @Before
    public void load() throws Throwable {
        HostExample.host();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * put("topbar_alpha", 30) writes the global integer ilayout_topbar_alpha as 30.
     */
    private void put(String key, int value) {
        Settings.Global.putInt(app.getContentResolver(), "ilayout_" + key, value);
    }

    private static void idle() {
        // One second of virtual time on the main looper, so delayed main-thread work, including
        // any rereading of changed settings, runs before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static SettingsActivity open() {
        return HostExample.openSubPage(SettingsActivity.class, "通用",
                "软件更新", "日期和时间", "车载", "隔空投送", "备份与恢复", "重置", "键盘", "字体").get();
    }

    private static View bar(SettingsActivity page) {
        return page.findViewById(com.android.settings.R.id.action_bar_container);
    }

    private static int colour(View bar) {
        // Throws ClassCastException if the bar background is not a plain ColorDrawable.
        return ((ColorDrawable) bar.getBackground()).getColor();
    }

    private static Object blur(View view) throws Exception {
        // The radius MiuiBlurUtils stored for this view in its static BLURRED map, or null if it
        // has none.
        return ((Map<?, ?>) HostExample.staticField(MiuiBlurUtils.class, "BLURRED")).get(view);
    }

    private static Object helper(SettingsActivity page) {
        Object fragment = page.getFragmentManager().findFragmentById(com.android.settings.R.id.main_content);
        // The blur helper of the fragment's nested header layout, reached by reflection.
        return HeaderData.field(HeaderData.field(fragment, "mNestedHeaderLayout"), "mBlurUiHelper");
    }

    private static int px(View view, int dp) {
        return Math.round(dp * view.getResources().getDisplayMetrics().density);
    }

    @Test
    public void subPageBarOverlaysTheListTranslucentBlurredWithDividerOnlyWhenScrolled() throws Exception {
        put("topbar_alpha", 30);
        SettingsActivity page = open();
        View bar = bar(page);
        View list = SubPageTest.list(page);
        assertEquals(Boolean.TRUE, UiTweaks.call(bar.getParent(), "isInOverlayMode"));
        int[] at = new int[2];
        list.getLocationInWindow(at);
        // The list starts above the bar's bottom, so it runs under the overlaid bar, while the
        // first child's top padding keeps the rows clear of it.
        assertTrue(at[1] < bar.getBottom());
        assertTrue(((ViewGroup) list).getChildAt(0).getPaddingTop() >= bar.getHeight());
        // Alpha 30 percent of 255 is 76.5, and the expected alpha byte is 0x4D, i.e. 77; the
        // colour bytes stay F2F2F7.
        assertEquals(0x4DF2F2F7, colour(bar));
        // With no radius setting the bar gets 20 dp, converted to pixels.
        assertEquals(px(bar, 20), blur(bar));

        assertEquals("hidden", HostExample.divider(bar));
        HostExample.scroll(list, 100);
        assertTrue(HostExample.divider(bar).startsWith("shown"));
        put("topbar_divider", 0);
        idle();
        assertEquals("hidden", HostExample.divider(bar));
        // Turning the divider back on while scrolled to the top still leaves it hidden.
        put("topbar_divider", 1);
        HostExample.scroll(list, 0);
        idle();
        assertEquals("hidden", HostExample.divider(bar));
    }

    @Test
    public void headerTakesItsBlurRadiusFromPrefsUnclipsAndFollowsThePoll() throws Exception {
        put("topbar_blur_radius", 30);
        SettingsActivity page = open();
        Object helper = helper(page);
        View blurred = (View) HeaderData.field(helper, "mViewApplyBlur");
        // The header helper takes the setting as given, 30, while the bar radius below is
        // converted from dp.
        assertEquals(30, HeaderData.field(helper, "mBlurRadius"));
        assertEquals(30, blur(blurred));

        View list = SubPageTest.list(page);
        list.setClipBounds(new Rect(0, 0, 10, 10));
        list.scrollTo(0, 40);
        // Scrolling must clear the clip bounds set just before.
        assertNull(list.getClipBounds());

        put("topbar_blur_radius", 12);
        idle();
        assertEquals(12, blur(blurred));
        // After the idle the new radius 12 reaches both: unconverted for the header view, in
        // pixels for the bar.
        assertEquals(px(list, 12), blur(bar(page)));
    }

    @Test
    public void materialFlagsAreSetAndItsChecksAnswerTrue() throws Exception {
        assertTrue(HyperMaterialUtils.SUPPORT_HYPER_MATERIAL);
        // The static flags are read by reflection as well as through the public checks below.
        assertEquals(true, HostExample.staticField(HyperMaterialUtils.class, "mIsSupport"));
        assertEquals(true, HostExample.staticField(HyperMaterialUtils.class, "isForceEnable"));
        assertTrue(HyperMaterialUtils.isSupport() && HyperMaterialUtils.isEnable(app)
                && HyperMaterialUtils.isFeatureEnable() && HyperMaterialUtils.isDefaultFeatureEnable()
                && HyperMaterialUtils.hasMaterialPermission(app));
        assertTrue(MiuiBlurUtils.isEnable() && MiuiBlurUtils.isEffectEnable(app));
    }

    @Test
    public void alphaAndRadiusSettingsAreClamped() throws Exception {
        put("topbar_alpha", 150);
        put("topbar_blur_radius", -3);
        SettingsActivity page = open();
        View bar = bar(page);
        // Alpha 150 is clamped to 100, a fully opaque 0xFF, and a radius of -3 leaves no blur
        // entry.
        assertEquals(0xFFF2F2F7, colour(bar));
        assertNull(blur(bar));
        put("topbar_alpha", -20);
        idle();
        // Alpha -20 is clamped to 0, full transparency, and the radius still gives no blur.
        assertEquals(0x00F2F2F7, colour(bar));
        assertNull(blur(bar));
    }
}
