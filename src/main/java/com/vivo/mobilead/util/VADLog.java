/*
 * Static wrappers that pass a tag and message straight to Log.d, Log.i and Log.e, with no switch
 * to turn them off.
 */
package com.vivo.mobilead.util;

import android.util.Log;

/**
 * The ad SDK's log, written to android.util.Log.
 */
public class VADLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
