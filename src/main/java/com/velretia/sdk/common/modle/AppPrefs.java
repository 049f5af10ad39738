/*
 * Saves and reads device identifiers, a channel package id, an OAID flag, an IMEI-delayed flag and
 * the app launch time. All of them go into one private preferences file, whose fixed name is
 * passed to the inherited SharedPrefs helpers. Each setter has a matching getter on the same
 * literal key, except the IMEI-delayed flag, which is only written here.
 */
package com.velretia.sdk.common.modle;

import android.content.Context;

import com.velretia.sdk.util.SharedPrefs;

public class AppPrefs extends SharedPrefs {
    /**
     * Every value here shares this one file. Keys are literals repeated in each method, so a
     * setter and its getter must keep the same spelling.
     */
    private static final String HIO_PREFS = "hio_prefs";


    public static void setImei(Context context, String imei) {
        putString(HIO_PREFS,context, "imei", imei);
    }
    public static void setOaid(Context context, String oaid) {
        putString(HIO_PREFS,context, "oaid", oaid);
    }
    public static String getOaid(Context context) {
        // An identifier that was never set reads as an empty string, not null.
        return getString(HIO_PREFS,context, "oaid", "");
    }
    public static void setSsid(Context context, String ssid) {
        putString(HIO_PREFS,context, "ssid", ssid);
    }
    public static String getSsid(Context context) {
        return getString(HIO_PREFS,context, "ssid", "");
    }
    public static boolean isOaidFlagSet(Context context) {
        return getBoolean(HIO_PREFS,context, "set_oaid_flag", false);
    }
    public static void setImeiDelayed(Context context,boolean imei) {
        putBoolean(HIO_PREFS,context, "hio_imei_delayed", imei);
    }
    public static String getImei(Context context) {
        return getString(HIO_PREFS,context, "imei", "");
    }
    public static void setChannelPackageId(Context context, String channelPackageId) {
        putString(HIO_PREFS,context, "channelPackageId", channelPackageId);
    }
    public static String getChannelPackageId(Context context) {
        return getString(HIO_PREFS,context, "channelPackageId", "");
    }
    public static void setAppLaunchTime(Context context, long hio_applaunch_time) {
        putLong(HIO_PREFS,context, "hio_applaunch_time", hio_applaunch_time);
    }

    public static void setOaidFlag(Context context, boolean oaidFlag) {
        putBoolean(HIO_PREFS,context, "set_oaid_flag", oaidFlag);
    }
    /**
     * Returns 0 when no launch time has been stored.
     */
    public static long getAppLaunchTime(Context context) {
        return getLong(HIO_PREFS,context, "hio_applaunch_time", 0);
    }
}
