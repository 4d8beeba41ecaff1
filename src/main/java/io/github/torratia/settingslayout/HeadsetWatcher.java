/*
 * Watches audio device changes for each owner and refreshes the header cards when a headset comes
 * or goes. Each owner gets one audio device callback, delivered on the main looper. When an added
 * or removed device has a type HeaderData counts as a headset, HeaderData.refresh runs for that
 * owner 350 ms later, and any pending run is cancelled first, so a burst of events gives one
 * refresh. Registrations and pending runnables sit in weak-keyed maps, and the callback reaches
 * the owner only through a WeakReference; attach is a no-op for an owner already registered, and
 * detach cancels the pending run and unregisters.
 */
package io.github.torratia.settingslayout;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Refreshes the header cards (debounced) whenever a headset audio device is
 * added or removed, using the platform's audio device callback.
 */
final class HeadsetWatcher {
    private static final long DEBOUNCE_MS = 350L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let an owner that was never detached still be collected; its map entries disappear
     * with it.
     */
    private static final Map<Object, Registration> REGISTRATIONS = new WeakHashMap<>();
    private static final Map<Object, Runnable> PENDING = new WeakHashMap<>();

    private HeadsetWatcher() {
    }

    static void attach(Object owner) {
        // A second attach for the same owner does nothing, so repeated lifecycle calls never
        // register two callbacks.
        if (owner == null || REGISTRATIONS.containsKey(owner)) {
            return;
        }
        Activity activity = HeaderData.activity(owner);
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        // The callback stays reachable through REGISTRATIONS and the audio manager, so it holds
        // the owner only weakly.
        final WeakReference<Object> ref = new WeakReference<>(owner);
        AudioDeviceCallback callback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] devices) {
                if (hasHeadset(devices)) {
                    schedule(ref);
                }
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
                if (hasHeadset(devices)) {
                    schedule(ref);
                }
            }
        };
        try {
            audioManager.registerAudioDeviceCallback(callback, MAIN);
            // Stored only after registration succeeds, so a failed attach is tried again on the
            // next call.
            REGISTRATIONS.put(owner, new Registration(audioManager, callback));
            XLog.i("headset watcher attached");
        } catch (Throwable t) {
            XLog.e("headset watcher attach failed", t);
        }
    }

    static void detach(Object owner) {
        if (owner == null) {
            return;
        }
        // The pending refresh is cancelled even when no registration exists.
        Runnable pending = PENDING.remove(owner);
        if (pending != null) {
            MAIN.removeCallbacks(pending);
        }
        Registration registration = REGISTRATIONS.remove(owner);
        if (registration == null) {
            return;
        }
        try {
            registration.manager.unregisterAudioDeviceCallback(registration.callback);
            XLog.i("headset watcher detached");
        } catch (Throwable t) {
            XLog.w("headset watcher detach failed: " + t);
        }
    }

    private static boolean hasHeadset(AudioDeviceInfo[] devices) {
        if (devices == null) {
            return false;
        }
        for (AudioDeviceInfo device : devices) {
            if (device != null && HeaderData.isHeadsetType(device.getType())) {
                return true;
            }
        }
        return false;
    }

    private static void schedule(final WeakReference<Object> ref) {
        // A collected owner yields null, and then nothing is scheduled.
        final Object key = ref.get();
        if (key == null) {
            return;
        }
        // Debounce: events at 0 ms and 200 ms cancel the first run and leave a single refresh at
        // about 550 ms.
        Runnable previous = PENDING.remove(key);
        if (previous != null) {
            MAIN.removeCallbacks(previous);
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Removes its own entry first, so a later event schedules a fresh run.
                PENDING.remove(key);
                Object owner = ref.get();
                if (owner == null) {
                    return;
                }
                try {
                    XLog.i("headset devices changed, refresh cards");
                    HeaderData.refresh(owner);
                } catch (Throwable t) {
                    XLog.e("headset card refresh failed", t);
                }
            }
        };
        PENDING.put(key, runnable);
        MAIN.postDelayed(runnable, DEBOUNCE_MS);
    }

    private static final class Registration {
        final AudioManager manager;
        final AudioDeviceCallback callback;

        Registration(AudioManager manager, AudioDeviceCallback callback) {
            this.manager = manager;
            this.callback = callback;
        }
    }
}
