/*
 * Sends SDK messages to the Android log under one fixed tag; the debug overloads do nothing, so
 * only info and error messages are written.
 */
package com.lorvera.android.logcontroller;

import android.util.Log;

public class LogController {
    private static final String TAG = "LorveraAndroidSDK";

    // Debug logging is disabled in this build
    public static void debug(String msg) {
    }

    public static void debug(Exception e) {
    }

    public static void info(String msg) {
            Log.i(TAG, msg);
        
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String msg, Exception e) {
        Log.e(TAG, msg, e);
    }
}
