/*
 * Sends info, error and debug messages to Android's Log under the single tag hioreport.
 */
package com.velretia.sdk.util;

import android.util.Log;

public class ReportLog {
    private static final String TAG = "hioreport";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
