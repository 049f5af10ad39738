/*
 * Stand-in for the MSA SDK, which no registry serves: it only keeps the context it is started with.
 */
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {
    public static Context context;

    public static void InitEntry(Context context) {
        JLibrary.context = context;
    }
}
