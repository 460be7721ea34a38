/*
 * Wraps logcat under one tag; a static flag, set by setExternal and cleared by initialize,
 * silences verbose, debug and info output.
 */
package io.lorrerel.common;

import android.util.Log;

/**
 * The SDK's log, under one tag. After setExternal (a production project) only warnings and errors
 * are printed.
 */
public class LorreRelLog {

    private static final String TAG = "LorreRel";

    /**
     * Process-wide; only initialize clears it.
     */
    private static boolean external = false;

    public static void initialize() {
        external = false;
    }

    public static void setExternal() {
        external = true;
    }

    public static void onDestroy() {
    }

    public static void v(String msg) {
        if (!external) {
            Log.v(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (!external) {
            Log.d(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (!external) {
            Log.i(TAG, msg);
        }
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * The throwable's stack trace is printed along with the message.
     */
    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
