/*
 * The airplane switch through the hooks: the airplane row's widget frame holds one GlassToggle
 * showing the airplane state, a tap on it writes and announces the new state, and each bind shows
 * the current state once while a row bound to another header loses the switch.
 */
package io.github.torratia.settingslayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import miuix.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AirplaneSwitchTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void load() throws Throwable {
        HostExample.host();
    }

    /** The switches in the widget frame of the home row at INDEX. */
    private static List<GlassToggle> switches(Fragment home, int index) {
        ViewGroup frame = HomeListTest.list(home).getChildAt(index).findViewById(android.R.id.widget_frame);
        List<GlassToggle> found = new ArrayList<>();
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof GlassToggle) found.add((GlassToggle) frame.getChildAt(i));
        }
        return found;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void rebind(Fragment home) {
        ((RecyclerView) HomeListTest.list(home)).getAdapter().notifyDataSetChanged();
    }

    /** The airplane row shows the switch off; a tap turns airplane mode on and announces it. */
    @Test
    public void tapOnTheAirplaneSwitchWritesAndAnnouncesTheState() {
        Fragment home = HomeListTest.openHome();
        List<GlassToggle> found = switches(home, HomeListTest.shown(home).indexOf("飞行模式"));
        assertEquals(1, found.size());
        GlassToggle toggle = found.get(0);
        assertFalse(toggle.isChecked());

        touch(toggle, MotionEvent.ACTION_DOWN);
        touch(toggle, MotionEvent.ACTION_UP);

        assertTrue(toggle.isChecked());
        assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, sent.get(sent.size() - 1).getAction());
        assertTrue(sent.get(sent.size() - 1).getBooleanExtra("state", false));
    }

    /** A row rebound to another header loses the switch; the airplane header's new row shows one, in the current state. */
    @Test
    public void eachBindShowsTheCurrentStateOnceAndOtherHeadersLoseIt() {
        Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 1);
        Fragment home = HomeListTest.openHome();
        int airplane = HomeListTest.shown(home).indexOf("飞行模式");
        assertTrue(switches(home, airplane).get(0).isChecked());

        Collections.swap(HeaderData.readHeaders(home), airplane, airplane + 1);
        rebind(home);
        assertTrue(switches(home, airplane).isEmpty());
        assertTrue(switches(home, airplane + 1).get(0).isChecked());

        Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0);
        rebind(home);
        assertEquals(1, switches(home, airplane + 1).size());
        assertFalse(switches(home, airplane + 1).get(0).isChecked());
    }
}
