/*
 * The docked search bar and voice search through the hooks, then the rules they rest
 * on: the bar rebuilt only for a new anchor or night mode, visibility left alone while the bar
 * animates, the layout observer keeping anchor and bar in step, the tap that opens no search, and
 * the dictation that gives up with the notice.
 */
package io.github.torratia.settingslayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.settings.MiuiSettings;
import com.android.settings.R;
import com.android.settings.SettingsFragment;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Field;
import java.time.Duration;

import miuix.view.SearchActionMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BottomSearchTest {
    private ActivityController<MiuiSettings> controller;
    private Object home;

    @Before
    public void open() throws Throwable {
        // The module's deadlines run on the wall clock, which idling here does not move: clear
        // those an earlier test left, so that a tap there blocks nothing here.
        for (String deadline : new String[] {"animUntil", "suppressShowUntil"}) {
            Field field = BottomSearch.class.getDeclaredField(deadline);
            field.setAccessible(true);
            field.setLong(null, 0L);
        }
        HostExample.host();
        controller = Robolectric.buildActivity(MiuiSettings.class).setup();
        idle(0);
        home = controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ViewGroup bar() {
        return HostExample.searchBar(controller.get());
    }

    private View anchor() {
        return (View) HeaderData.field(home, "mAnchorView");
    }

    private boolean searching() {
        return (Boolean) HeaderData.field(home, "mIsInActionMode");
    }

    private int dp(int dp) {
        return Math.round(dp * controller.get().getResources().getDisplayMetrics().density);
    }

    /** How many search bars the page's content holds. */
    private int bars() {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        int n = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            n += "ios_bottom_search".equals(content.getChildAt(i).getTag()) ? 1 : 0;
        }
        return n;
    }

    private void layoutPass() {
        XposedHelpers.callMethod(controller.get().findViewById(android.R.id.content).getViewTreeObserver(),
                "dispatchOnGlobalLayout");
    }

    /**
     * The bar stands in for the hidden search box, opens the search and comes back after; one
     * hook per callback class.
     */
    @Test
    public void barDocksAtTheBottomAndGivesWayWhileSearching() throws Exception {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bar().getLayoutParams();
        assertEquals(View.VISIBLE, bar().getVisibility());
        assertEquals(View.GONE, anchor().getVisibility());
        assertEquals(dp(7), params.bottomMargin);
        assertEquals(params.height + dp(24), ((View) HeaderData.field(home, "mListView")).getPaddingBottom());

        bar().performClick();
        assertEquals(View.GONE, bar().getVisibility());
        assertTrue(searching());
        assertTrue(((EditText) HeaderData.field(home, "mSearchInput")).isAttachedToWindow());
        idle(2000);
        assertEquals(View.GONE, bar().getVisibility());

        controller.get().findViewById(R.id.search_cancel).performClick();
        idle(100);
        assertFalse(searching());
        assertEquals(View.VISIBLE, bar().getVisibility());
        // Settings shows its search box again when the search ends; the module keeps it hidden
        assertEquals(View.GONE, anchor().getVisibility());

        // another home page's search callback, of the same class, adds no hook to it
        int hooks = HomeListTest.hooks(SettingsFragment.SearchCallback.class, "onCreateActionMode",
                SearchActionMode.class);
        Robolectric.buildActivity(MiuiSettings.class).setup();
        idle(0);
        assertEquals(hooks, HomeListTest.hooks(SettingsFragment.SearchCallback.class, "onCreateActionMode",
                SearchActionMode.class));
    }

    /** What the mic hears opens the search and fills its field; a second tap ends the first recogniser. */
    @Test
    public void micDictatesIntoTheSearchField() {
        HostExample.registerRecognizer();
        HostExample.mic(bar()).performClick();
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        HostExample.mic(bar()).performClick();
        assertTrue(shadowOf(first).isDestroyed());
        HostExample.hear("  WLAN ");
        idle(100);
        assertTrue(searching());
        assertEquals("WLAN", ((EditText) HeaderData.field(home, "mSearchInput")).getText().toString());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void noRecogniserAnErrorOrNothingHeardShowsTheNotice() {
        HostExample.mic(bar()).performClick();
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("Voice input is unavailable", ShadowToast.getTextOfLatestToast());

        HostExample.registerRecognizer();
        HostExample.mic(bar()).performClick();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(2, ShadowToast.shownToastCount());
        HostExample.mic(bar()).performClick();
        HostExample.hear(" ");
        assertEquals(3, ShadowToast.shownToastCount());
        assertFalse(searching());
    }

    @Test
    public void barIsRebuiltOnlyForANewAnchorOrNightMode() {
        View first = bar();
        int padding = ((View) HeaderData.field(home, "mListView")).getPaddingBottom();
        controller.pause().resume();
        idle(100);
        assertSame(first, bar());
        assertEquals(padding, ((View) HeaderData.field(home, "mListView")).getPaddingBottom());

        TextView anchor = new TextView(controller.get());
        HeaderData.setField(home, "mAnchorView", anchor);
        controller.pause().resume();
        idle(100);
        assertNotSame(first, bar());
        assertEquals(View.GONE, anchor.getVisibility());

        View day = bar();
        Resources res = controller.get().getResources();
        Configuration night = new Configuration(res.getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        res.updateConfiguration(night, res.getDisplayMetrics());
        controller.pause().resume();
        idle(100);
        assertNotSame(day, bar());
        assertEquals(1, bars());
        // the window's insets reach the new bar: it pads the list from the list's own padding
        bar().dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(padding, ((View) HeaderData.field(home, "mListView")).getPaddingBottom());
    }

    /** The bar animating in keeps its visibility against the search state until it has settled. */
    @Test
    public void visibilityIsLeftAloneWhileTheBarAnimates() {
        bar().setVisibility(View.GONE);
        BottomSearch.install(home);
        assertEquals(View.VISIBLE, bar().getVisibility());
        HeaderData.setField(home, "mIsInActionMode", true);
        BottomSearch.install(home);
        layoutPass();
        assertEquals(View.VISIBLE, bar().getVisibility());

        // settled: the layout observer hides the bar while searching ...
        idle(500);
        layoutPass();
        idle(500);
        assertEquals(View.GONE, bar().getVisibility());
        // ... and once the search is over shows it again and hides the search box Settings showed
        HeaderData.setField(home, "mIsInActionMode", false);
        anchor().setVisibility(View.VISIBLE);
        layoutPass();
        assertEquals(View.VISIBLE, bar().getVisibility());
        assertEquals(View.GONE, anchor().getVisibility());
    }

    /** Without the search box's click the tap starts the mode itself; a tap that opens nothing ends with the 700 ms fallback. */
    @Test
    public void tapWithoutTheSearchBoxClickStartsTheModeOrFallsBack() {
        anchor().setOnClickListener(null);
        bar().performClick();
        assertTrue(searching());
        controller.get().findViewById(R.id.search_cancel).performClick();
        idle(1000);

        HeaderData.setField(home, "mSearchCallback", null);
        bar().performClick();
        idle(600);
        assertFalse(searching());
        assertEquals(View.GONE, bar().getVisibility());
        idle(200);
        assertEquals(View.VISIBLE, bar().getVisibility());
    }

    /** Heard text waits for the search field, then gives up with the notice. */
    @Test
    public void dictationGivesUpWithTheNotice() {
        HostExample.registerRecognizer();
        // the search never opens: given up from the third retry
        anchor().setOnClickListener(null);
        HeaderData.setField(home, "mSearchCallback", null);
        HostExample.mic(bar()).performClick();
        HostExample.hear("WLAN");
        idle(90);
        assertEquals(0, ShadowToast.shownToastCount());
        idle(30);
        assertEquals(1, ShadowToast.shownToastCount());

        // searching, but no field comes: given up at the ninth
        HeaderData.setField(home, "mIsInActionMode", true);
        HostExample.mic(bar()).performClick();
        HostExample.hear("WLAN");
        idle(300);
        assertEquals(1, ShadowToast.shownToastCount());
        idle(30);
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
