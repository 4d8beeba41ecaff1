/*
 * Drives a GlassToggle, laid out at 200 by 100 inside a FrameLayout, with synthetic touch events
 * and records every checked-change callback. The tests check that setChecked stays silent, that a
 * tap flips the state and notifies once, and that a drag changes the state only when it is
 * released far enough across.
 */
package io.github.torratia.settingslayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlassToggleTest {
    private GlassToggle toggle;
    private final List<Boolean> heard = new ArrayList<>();

    @Before
    public void lay() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        toggle = new GlassToggle(parent.getContext());
        parent.addView(toggle);
        toggle.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        toggle.layout(0, 0, 200, 100);
        // heard::add keeps each notification in order, so an empty list proves no callback fired.
        toggle.setOnCheckedChangeListener(heard::add);
    }

    private void touch(int action, float x) {
        // Every event lands at y 50, the middle of the 100-pixel height, so only x varies;
        // onTouchEvent is called directly rather than through touch dispatch.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 50, 0);
        toggle.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void aTapNotifiesButSetCheckedDoesNot() {
        // A programmatic change to checked, which must not reach the listener.
        toggle.setChecked(true);
        assertTrue(heard.isEmpty());

        // A tap at x 150 on the checked toggle must turn it off and report exactly one false.
        touch(MotionEvent.ACTION_DOWN, 150);
        touch(MotionEvent.ACTION_UP, 150);

        assertEquals(List.of(false), heard);
        assertEquals(false, toggle.isChecked());
    }

    @Test
    public void aDragSwitchesOnReleaseOnlyPastHalf() {
        // Moving from 20 to 90 and releasing leaves the toggle unchanged, and so does a drag out
        // to 180 that comes back to 20.
        touch(MotionEvent.ACTION_DOWN, 20);
        touch(MotionEvent.ACTION_MOVE, 90);
        touch(MotionEvent.ACTION_UP, 90);
        // a drag that comes back where it started is no tap
        touch(MotionEvent.ACTION_DOWN, 20);
        touch(MotionEvent.ACTION_MOVE, 180);
        touch(MotionEvent.ACTION_MOVE, 20);
        touch(MotionEvent.ACTION_UP, 20);
        assertTrue(heard.isEmpty());

        touch(MotionEvent.ACTION_DOWN, 20);
        touch(MotionEvent.ACTION_MOVE, 180);
        // While the finger is still down at 180 nothing is reported; the switch to on is reported
        // once, on release.
        assertTrue(heard.isEmpty());
        touch(MotionEvent.ACTION_UP, 180);
        assertEquals(List.of(true), heard);
        assertTrue(toggle.isChecked());
    }
}
