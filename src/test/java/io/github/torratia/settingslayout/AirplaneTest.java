/*
 * Checks under Robolectric that Airplane.set stores the airplane-mode flag in Settings.Global and
 * sends one ACTION_AIRPLANE_MODE_CHANGED broadcast carrying the new state, and that setting false
 * on a fresh device writes and sends nothing.
 */
package io.github.torratia.settingslayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AirplaneTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setWritesTheFlagAndBroadcastsTheNewState() throws Exception {
        Airplane.set(app, true);

        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));
        assertTrue(Airplane.isOn(app));
        // Robolectric records each broadcast the application sent, so the count of exactly one
        // rules out a repeated announcement.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, sent.get(0).getAction());
        assertTrue(sent.get(0).getBooleanExtra("state", false));
    }

    @Test
    public void askingForTheCurrentStateWritesAndSendsNothing() {
        Airplane.set(app, false);

        // The -1 default comes back only when no value is stored, so this proves nothing was
        // written, not that 0 was written.
        assertEquals(-1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, -1));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
