/*
 * Thin wrapper over android.util.Log with the fixed tag hioinner. Messages go out only when the
 * static enabled flag is true, which it is not by default, and each one gets the caller's thread,
 * class, method, file and line appended.
 */
package com.velretia.sdk.util;

import android.util.Log;

public class Logger {
    private static String TAG = "hioinner";
    private static boolean enabled;

    private static String getCallerInfo() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        if (trace != null) {
            // The first stack frame that is not native and not in Thread or Logger is taken as the
            // caller; if no frame qualifies, formatMessage appends the text "null".
            for (StackTraceElement ste : trace) {
                if (!ste.isNativeMethod()
                        && !ste.getClassName().equals(Thread.class.getName())
                        && !ste.getClassName().equals(Logger.class.getName())) {
                    return "[ Thread:" + Thread.currentThread().getName()
                            + ", at " + ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getFileName() + ":"
                            + ste.getLineNumber() + ")" + " ]";
                }
            }
        }
        return null;

    }

    private static String formatMessage(String message) {
        return message + "----------" + getCallerInfo();
    }

    public static void info(String message) {
        if (enabled) {
            Log.i(TAG, formatMessage(message));
        }
    }

    public static void warn(String message) {
        if (enabled) {
            Log.w(TAG, formatMessage(message));
        }
    }

    public static void error(String message) {
        if (enabled) {
            Log.e(TAG, formatMessage(message));

        }
    }


}
