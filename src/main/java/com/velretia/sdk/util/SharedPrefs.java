/*
 * Provides static typed get and put helpers over Android SharedPreferences. Each helper takes the
 * file name first, so a subclass such as AppPrefs can bind a fixed file. Every call looks the file
 * up again in MODE_PRIVATE, and a read returns the given default when the key is missing.
 */
package com.velretia.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {

    protected static String getString(String name , Context context, String key, String defValue) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return preferences.getString(key, defValue);
    }

    protected static void putString(String name,Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // apply() updates the in-memory values at once and writes to disk asynchronously. A read
        // right after sees the new value, but no write failure is reported.
        editor.apply();
    }

    protected static boolean getBoolean(String name,Context context, String key, boolean defValue) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Reading a key that was stored with a different type throws ClassCastException.
        return preferences.getBoolean(key, defValue);
    }

    protected static long getLong(String name,Context context, String key, long defValue) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return preferences.getLong(key, defValue);
    }

    protected static void putBoolean(String name,Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    protected static void putLong(String name,Context context, String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }
}
