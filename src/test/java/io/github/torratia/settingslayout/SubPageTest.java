/*
 * Sub-page jobs through the hooks: the intro card and the titles, with the rules they
 * rest on: one card however often it is attached, the title sources in order, and the overlay
 * title reused across resumes instead of stacked.
 */
package io.github.torratia.settingslayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.settings.SettingsActivity;
import com.android.settings.SettingsPreferenceFragment;

import java.time.Duration;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.CollapseTitle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Sub-pages open through HostExample.openSubPage with a page title and row titles; get() gives the
 * activity, and the controller is kept where a test must resume it.
 */
@RunWith(RobolectricTestRunner.class)
public class SubPageTest {
    /** A sub-page without a support action bar, so no native title. */
    public static class BarlessActivity extends SettingsActivity {
        @Override
        public ActionBar getSupportActionBar() {
            return null;
        }
    }

    @Before
    public void load() throws Throwable {
        HostExample.host();
    }

    static View list(SettingsActivity page) {
        // The list view of the preference fragment placed in main_content.
        return ((SettingsPreferenceFragment) page.getFragmentManager()
                .findFragmentById(com.android.settings.R.id.main_content)).getListView();
    }

    /** How many direct children of GROUP carry TAG. */
    static int tagged(View group, String tag) {
        int n = 0;
        // Only direct children count, so a tagged view nested deeper is not seen.
        for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++) {
            n += tag.equals(((ViewGroup) group).getChildAt(i).getTag()) ? 1 : 0;
        }
        return n;
    }

    static CollapseTitle compact(SettingsActivity page) {
        // The action bar's CollapseTitle, looked up by class name and cast.
        return (CollapseTitle) UiTweaks.findOfType(page.getSupportActionBar(), "CollapseTitle", 4);
    }

    static void resume(ActivityController<? extends SettingsActivity> page) {
        // Pausing first makes resume-time work run again, and one second of virtual time lets
        // delayed main-thread posts complete before the asserts.
        page.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void introCardSitsOnceAboveTheListAndScrollsAway() {
        SettingsActivity page = HostExample.openSubPage(SettingsActivity.class, "通用",
                "软件更新", "日期和时间", "车载", "隔空投送", "备份与恢复", "重置").get();
        View list = list(page);
        ViewGroup frame = (ViewGroup) list.getParent();
        // attach ran after the view was created and again on resume: still one card
        assertEquals(1, tagged(frame, "ios_intro_card"));
        // Child 1 of the card holds the page title and child 2 the summary.
        ViewGroup card = frame.findViewWithTag("ios_intro_card");
        assertEquals("通用", ((TextView) card.getChildAt(1)).getText().toString());
        assertTrue(((TextView) card.getChildAt(2)).getText().toString().startsWith("管理设备的整体设置"));
        // the rows are padded by the settled bar, the card starts below it and the rows follow
        View bar = page.findViewById(com.android.settings.R.id.action_bar_container);
        View rows = ((ViewGroup) list).getChildAt(0);
        assertEquals(bar.getHeight(), rows.getPaddingTop());
        int[] barAt = new int[2], cardAt = new int[2], rowAt = new int[2];
        bar.getLocationOnScreen(barAt);
        card.getLocationOnScreen(cardAt);
        ((ViewGroup) rows).getChildAt(0).getLocationOnScreen(rowAt);
        // The card's screen top is the bar's bottom plus card.getTop(): a bar at 0 with height 150
        // and a card top of 12 give 162.
        assertEquals(barAt[1] + bar.getHeight() + card.getTop(), cardAt[1]);
        // The space from the card's bottom to the first row equals the list's top padding minus
        // card.getBottom(), so that padding reserves room for the card.
        assertEquals(list.getPaddingTop() - card.getBottom(), rowAt[1] - cardAt[1] - card.getHeight());

        HostExample.scroll(list, 60);
        // Scrolling 60 px moves the card up by 60 from its bar-height offset: a bar height of 150
        // gives a translation of 90.
        assertEquals(bar.getHeight() - 60f, card.getTranslationY(), 0f);
    }

    @Test
    public void compactTitleShowsThePageTitleAndStaysVisible() {
        SettingsActivity page = HostExample.openSubPage(SettingsActivity.class, "通用", "软件更新").get();
        CollapseTitle compact = compact(page);
        assertEquals("通用", compact.getTitle().toString());
        assertEquals(View.GONE, page.getSupportActionBar().getExpandTitle().getVisibility());
        // Both ways of hiding the compact title are tried, and it must still be visible
        // afterwards.
        compact.setVisible(false);
        compact.setVisibility(View.GONE);
        assertEquals(View.VISIBLE, compact.getVisibility());
        // the compact title shows, so no overlay title is drawn over it
        View bar = page.findViewById(com.android.settings.R.id.action_bar_container);
        assertEquals(0, tagged(bar, "ios_title_overlay"));
    }

    @Test
    public void titleComesFromTheFirstSourceThatHasOne() {
        ActivityController<SettingsActivity> controller =
                HostExample.openSubPage(SettingsActivity.class, "通用", "软件更新");
        SettingsActivity page = controller.get();
        // Each row sets four candidate titles; the last entry, which both the compact title and
        // the action bar must show, is the first non-empty candidate in that order, else 设置.
        String[][] cases = {
                // activity, action bar, compact, expand -> shown
                {"页面", "栏", "紧凑", "大标题", "页面"},
                {"", "栏", "紧凑", "大标题", "栏"},
                {"", "", "紧凑", "大标题", "紧凑"},
                {"", "", "", "大标题", "大标题"},
                {"", "", "", "", "设置"},
        };
        for (String[] c : cases) {
            page.setTitle(c[0]);
            page.getSupportActionBar().setTitle(c[1]);
            compact(page).setTitle(c[2]);
            page.getSupportActionBar().getExpandTitle().setTitle(c[3]);
            // The choice is checked after a resume, which is when it is made again.
            resume(controller);
            assertEquals(c[4], compact(page).getTitle().toString());
            assertEquals(c[4], page.getSupportActionBar().getTitle().toString());
        }
    }

    @Test
    public void overlayTitleIsReusedNotStacked() {
        ActivityController<BarlessActivity> controller = HostExample.openSubPage(BarlessActivity.class, "声音");
        View bar = controller.get().findViewById(com.android.settings.R.id.action_bar_container);
        // With no support action bar the title goes into an overlay in the bar container; it is
        // set after the first resume, so resuming again must update that same overlay rather than
        // add a second.
        controller.get().setTitle("铃声");
        resume(controller);
        assertEquals(1, tagged(bar, "ios_title_overlay"));
        assertEquals("铃声", ((TextView) bar.findViewWithTag("ios_title_overlay")).getText().toString());
    }
}
