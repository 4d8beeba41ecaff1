/*
 * Reads the global airplane-mode flag and changes it, then announces the change with the system
 * broadcast that carries the new state. set() checks isOn() first, so requesting the current state
 * writes and broadcasts nothing.
 */
package io.github.torratia.settingslayout;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/** Reads / writes airplane mode via Settings.Global. */
final class Airplane {

    static boolean isOn(Context ctx) {
        try {
            return Settings.Global.getInt(ctx.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } catch (Throwable t) {
            // A failed read reports airplane mode as off.
            return false;
        }
    }

    /** Write the Global flag and broadcast the new state. */
    static void set(Context ctx, boolean on) {
        try {
            if (isOn(ctx) == on) return;
            Settings.Global.putInt(ctx.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
            Intent i = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            i.putExtra("state", on);
            ctx.sendBroadcast(i);
            XLog.i("airplane mode -> " + on);
        } catch (Throwable t) {
            // Any failure, including a refused write, is logged and not thrown.
            XLog.e("airplane mode write failed", t);
        }
    }

    private Airplane() {}
}
