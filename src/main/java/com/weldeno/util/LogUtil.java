/*
 * Writes error messages to Android's Log under the tag weldeno.
 */
package com.weldeno.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "weldeno";

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
