/*
 * Sends messages to android.util.Log at four levels, and drops debug lines unless the verbose flag
 * is set.
 */
package com.bratero.shop.utils;

import android.util.Log;

/**
 * The plug-in's log, over android.util.Log. Debug lines are written only when
 * {@link FZConstants#VERBOSE_DEBUG} is set.
 */
public class FZLogger {

    public static void d(String tag, String message) {
        // With VERBOSE_DEBUG off, debug lines are dropped; info, warning and error always go out.
        if (FZConstants.VERBOSE_DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
