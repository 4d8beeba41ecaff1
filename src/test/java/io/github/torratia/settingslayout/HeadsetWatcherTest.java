/*
 * The headset watcher through the hooks: 350 ms after a headset output comes or goes the home
 * list is refreshed and the headset card, titled by the device's name, appears or goes. Then the
 * rules: only headset types trigger, a burst gives one refresh, a paused page gets none until it
 * resumes, the fake-headset settings win, and which addresses name a Bluetooth device.
 */
package io.github.torratia.settingslayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import com.android.settings.MiuiSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class HeadsetWatcherTest {
    private static final String ADDRESS = "AC:80:0A:12:34:56";

    @Before
    public void load() throws Throwable {
        HostExample.host();
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).setName("Buds 5");
    }

    /** An output device of TYPE at ADDRESS whose product name is "Speaker X". */
    static AudioDeviceInfo output(int type, String address) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        HeaderData.setField(device.getPort(), "mAddress", address);
        HeaderData.setField(device.getPort(), "mName", "Speaker X");
        return device;
    }

    static ShadowAudioManager audio(Activity activity) {
        return shadowOf((AudioManager) activity.getSystemService(AudioManager.class));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The card comes 350 ms after the headset output, named by its device, and goes with it. */
    @Test
    public void headsetCardFollowsTheOutputAfterTheDebounce() {
        Fragment home = HomeListTest.openHome();
        AudioDeviceInfo buds = output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, ADDRESS);
        audio(home.getActivity()).addOutputDevice(buds, true);
        idle(349);
        assertFalse(HomeListTest.shown(home).contains("Buds 5"));
        idle(1);
        assertEquals(HomeListTest.shown(home).indexOf("飞行模式") - 1, HomeListTest.shown(home).indexOf("Buds 5"));

        audio(home.getActivity()).removeOutputDevice(buds, true);
        idle(350);
        assertFalse(HomeListTest.shown(home).contains("Buds 5"));
    }

    /** Another output type refreshes nothing; a burst of headset events refreshes once, after the last. */
    @Test
    public void onlyHeadsetTypesTriggerAndABurstRefreshesOnce() {
        Fragment home = HomeListTest.openHome();
        ShadowAudioManager audio = audio(home.getActivity());
        audio.addOutputDevice(output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, ADDRESS), false);
        audio.addOutputDevice(output(AudioDeviceInfo.TYPE_HDMI, ""), true);
        idle(1000);
        assertFalse(HomeListTest.shown(home).contains("Buds 5"));

        audio.addOutputDevice(output(AudioDeviceInfo.TYPE_WIRED_HEADSET, ""), true);
        idle(200);
        audio.addOutputDevice(output(AudioDeviceInfo.TYPE_USB_HEADSET, ""), true);
        idle(349);
        assertFalse(HomeListTest.shown(home).contains("Buds 5"));
        idle(1);
        assertTrue(HomeListTest.shown(home).contains("Buds 5"));
        List<Object> refreshed = new ArrayList<>(HeaderData.readHeaders(home));
        idle(2000);
        for (int i = 0; i < refreshed.size(); i++) assertSame(refreshed.get(i), HeaderData.readHeaders(home).get(i));
    }

    /** Pausing cancels the pending refresh and stops new ones; resuming registers again, told of the outputs present. */
    @Test
    public void aPausedPageGetsNoRefreshUntilItResumes() {
        ActivityController<MiuiSettings> controller = Robolectric.buildActivity(MiuiSettings.class).setup();
        Fragment home = HomeListTest.fragmentOf(controller.get());
        ShadowAudioManager audio = audio(controller.get());
        audio.addOutputDevice(output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, ADDRESS), true);
        idle(100);
        controller.pause();
        idle(1000);
        audio.addOutputDevice(output(AudioDeviceInfo.TYPE_WIRED_HEADSET, ""), true);
        idle(1000);
        assertFalse(HomeListTest.shown(home).contains("Buds 5"));

        controller.resume();
        idle(349);
        assertFalse(HomeListTest.shown(home).contains("Buds 5"));
        idle(1);
        assertTrue(HomeListTest.shown(home).contains("Buds 5"));
    }

    /** A set fake name and address win over the connected output; an unusable fake address names no device. */
    @Test
    public void fakeHeadsetSettingsWin() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        audio(activity).addOutputDevice(output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, ADDRESS), false);
        Settings.Global.putString(activity.getContentResolver(), "ilayout_fake_headset", " AirPods Pro ");
        Settings.Global.putString(activity.getContentResolver(), "ilayout_fake_headset_address", "11:22:33:44:55:66");
        assertEquals("AirPods Pro", HeaderData.connectedHeadsetName(activity));
        assertEquals("11:22:33:44:55:66", HeaderData.connectedHeadsetDevice(activity).getAddress());

        Settings.Global.putString(activity.getContentResolver(), "ilayout_fake_headset_address", "00:00:00:00:00:00");
        assertNull(HeaderData.connectedHeadsetDevice(activity));
    }

    /**
     * Placeholder, short or blank addresses name no device, and the card takes the product name; the
     * A2DP output wins over SCO, and a padded address is trimmed.
     */
    @Test
    public void onlyRealAddressesNameADevice() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ShadowAudioManager audio = audio(activity);
        for (String address : new String[] {"00:00:00:00:00:00", "ff:ff:ff:ff:ff:ff", "AC:80:0A:12:34", ""}) {
            audio.setOutputDevices(List.of(output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, address)));
            assertNull(address, HeaderData.connectedHeadsetDevice(activity));
            assertEquals("Speaker X", HeaderData.connectedHeadsetName(activity));
        }
        audio.setOutputDevices(List.of(output(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "11:22:33:44:55:66"),
                output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, " " + ADDRESS + " ")));
        assertEquals(ADDRESS, HeaderData.connectedHeadsetDevice(activity).getAddress());
        assertEquals("Buds 5", HeaderData.connectedHeadsetName(activity));
    }
}
