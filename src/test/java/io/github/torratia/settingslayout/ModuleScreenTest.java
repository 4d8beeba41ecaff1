/*
 * Drives the module's own main screen under Robolectric by collecting its buttons in layout order
 * and checking or clicking them by position. A two-button prompt shows only on the first launch in
 * a test, and "Not now" removes it, leaving the three link buttons. A link starts a view intent
 * when some activity resolves it and shows a toast when none does.
 */
package io.github.torratia.settingslayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModuleScreenTest {
    /**
     * Depth first, adding a view before its children, so list order follows layout order, which
     * the index-based clicks below rely on; found is filled in place and returned.
     */
    private static List<Button> buttons(View view, List<Button> found) {
        if (view instanceof Button) found.add((Button) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                buttons(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Button texts from the whole decor view, in the order buttons() finds them.
     */
    private static List<String> labels(Activity screen) {
        List<String> out = new ArrayList<>();
        for (Button b : buttons(screen.getWindow().getDecorView(), new ArrayList<>())) {
            out.add(b.getText().toString());
        }
        return out;
    }

    @Test
    public void showsTheUpdatesPromptOnceAndTheLinkButtons() {
        Activity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("Open channel", "Not now", "GitHub", "Channel", "Chat"), labels(first));

        // A second activity built in the same test no longer shows the prompt buttons, so having
        // shown it once is remembered beyond the first instance.
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("GitHub", "Channel", "Chat"), labels(again));
    }

    @Test
    public void notNowDismissesThePromptAndALinkOpensItsPage() {
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.View");
        // With checkActivities on, starting an intent that no registered activity resolves fails,
        // so this https view filter is what lets the link start.
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(screen.getApplication()).checkActivities(true);

        // Index 1 is "Not now" by the order the first test asserts; afterwards index 0 is
        // "GitHub".
        buttons(screen.getWindow().getDecorView(), new ArrayList<>()).get(1).performClick();
        List<Button> left = buttons(screen.getWindow().getDecorView(), new ArrayList<>());
        assertEquals(3, left.size());
        left.get(0).performClick();

        assertEquals(MainActivity.REPO, shadowOf(screen).getNextStartedActivity().getDataString());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aLinkThatNoAppOpensShowsTheNotice() {
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(screen.getApplication()).checkActivities(true);

        List<Button> all = buttons(screen.getWindow().getDecorView(), new ArrayList<>());
        // The last button is "Chat"; nothing resolves its intent here, so the screen falls back to
        // the toast.
        all.get(all.size() - 1).performClick();

        assertEquals("Couldn't open the link", ShadowToast.getTextOfLatestToast());
    }
}
