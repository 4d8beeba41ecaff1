/*
 * Sends each message to logcat under one tag, info, warning and error messages also to the Xposed
 * log, and every message as a timestamped line with a level letter to a file. The file writer is
 * opened on the first message and shared by all later calls; toFile is synchronized so the writer
 * and the shared SimpleDateFormat are never used by two threads at once.
 */
package io.github.torratia.settingslayout;

import android.util.Log;

import de.robv.android.xposed.XposedBridge;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Logging helper that writes to logcat, the Xposed log and a log file. */
final class XLog {

    static final String TAG = "iLayoutSettings";
    private static final SimpleDateFormat TIME = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    private static PrintWriter writer;
    private static boolean fileTried;

    private XLog() {}

    static void i(String msg) {
        Log.i(TAG, msg);
        try {
            XposedBridge.log(TAG + ": " + msg);
        } catch (Throwable ignored) {
        }
        toFile("I " + msg);
    }

    /**
     * Debug messages skip the Xposed log.
     */
    static void d(String msg) {
        Log.d(TAG, msg);
        toFile("D " + msg);
    }

    static void w(String msg) {
        Log.w(TAG, msg);
        try {
            XposedBridge.log(TAG + " W: " + msg);
        } catch (Throwable ignored) {
        }
        toFile("W " + msg);
    }

    static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
        try {
            XposedBridge.log(TAG + " E: " + msg);
            if (t != null) XposedBridge.log(t);
        } catch (Throwable ignored) {
        }
        // The file line carries the full stack trace after " :: ", while the Xposed log gets the
        // throwable as its own entry.
        toFile("E " + msg + (t == null ? "" : " :: " + Log.getStackTraceString(t)));
    }

    private static synchronized void toFile(String msg) {
        try {
            if (!fileTried) {
                // Only try to open the file once; on failure the file sink stays disabled.
                fileTried = true;
                writer = new PrintWriter(new FileWriter(new File("/data/local/tmp/ios_settings.log"), true));
            }
            if (writer != null) {
                writer.println(TIME.format(new Date()) + "  " + msg);
                writer.flush();
            }
        } catch (Throwable ignored) {
            // fileTried is already true, so after any failure later calls skip the file.
            writer = null;
        }
    }
}
