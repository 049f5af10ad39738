/*
 * Static helpers that gather device, app and screen details and the identifiers the SDK sends.
 * getImei (below Android 10), getDeviceId and getUniqueId first read their AppPrefs entry, and
 * only compute and store a value when that entry is empty. formatTime and parseTime convert to and
 * from the "yyyy-MM-dd HH:mm:ss:SSS" text that LogCache writes into its records.
 */
package com.velretia.sdk.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.velretia.sdk.HIOSDK;
import com.velretia.sdk.core.device.DeviceIdentifier;
import com.velretia.sdk.common.modle.AppPrefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import pub.devrel.easypermissions.EasyPermissions;

public class DeviceInfo {
    public static String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        String imei = "";
        // From Android 10 (API 29) on, the method returns an empty string before it touches the
        // cache or TelephonyManager, so no IMEI is stored or logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return "";
        if (context == null) {
            return "";
        }
        String dataImei = AppPrefs.getImei(context);
        if (!TextUtils.isEmpty(dataImei)) {
            return dataImei;
        }
        /* Get the Telephony manager instance */
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "";
        }
        // The delayed flag in AppPrefs records whether the IMEI could be read now: false when
        // READ_PHONE_STATE is granted, true when it is not.
        if (EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
            AppPrefs.setImeiDelayed(context, false);
            // 如果android api版本大于等于23 使用新的方式获取IMEI
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and up, slot 0 is tried first and then slot 1; if both are empty the
                // result stays "".
                if (!TextUtils.isEmpty(telephonyManager.getDeviceId(0))) {
                    imei = telephonyManager.getDeviceId(0);
                } else if (!TextUtils.isEmpty(telephonyManager.getDeviceId(1))) {
                    imei = telephonyManager.getDeviceId(1);
                }
            } else {
                if (telephonyManager.getDeviceId() != null) {
                    imei = telephonyManager.getDeviceId();
                }
            }
        } else {
            AppPrefs.setImeiDelayed(context, true);
            // dataImei is null or empty at this point, because a non-empty cached value returned
            // earlier, so without permission nothing gets stored.
            imei = dataImei;
        }
        // Only a non-empty value is cached, so an empty result is looked up again on the next
        // call.
        if (!TextUtils.isEmpty(imei))
            AppPrefs.setImei(context, imei);
        Logger.info("获取的imei为=" + imei);
        return imei;
    }

    public static String getNetworkType(Context context) {
        return NetworkUtil.getNetworkName(context);
    }

    public static String getStoredDeviceId(Context context) {
        return context == null ? "" : AppPrefs.getOaid(context);
    }

    /**
     * The OAID cached in prefs wins. When it is empty, DeviceIdentifier is asked and its answer is
     * saved, with null stored as "". An empty answer therefore leads to another fetch on the next
     * call.
     */
    public static String getDeviceId(Context context) {
        String deviceId = AppPrefs.getOaid(context);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DeviceIdentifier.fetchDeviceId(context);
            AppPrefs.setOaid(context, deviceId == null ? "" : deviceId);
        }
        return deviceId == null ? "" : deviceId;
    }

    /**
     * The first call hashes buildDeviceUuid() + model + Android ID and saves the result. After
     * that the stored hash is returned as is, so later changes to those inputs do not alter it.
     */
    public static String getUniqueId(Context context) {
        String ssid = AppPrefs.getSsid(context);
        if (TextUtils.isEmpty(ssid)) {
            AppPrefs.setSsid(context,
                    HashUtil.hash(buildDeviceUuid() + getModel() + getAndroidId(context)));
            ssid = HashUtil.hash(buildDeviceUuid() + getModel() + getAndroidId(context));
        }
        return ssid;
    }

    /**
     * A new WebView is built on every call only to read its default user-agent string.
     */
    public static String getUserAgent(Context context) {
        WebView webView = new WebView(context);
        return webView.getSettings().getUserAgentString();
    }


    public static String getAppVersion(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getAndroidId(Context context) {
        return Settings.System.getString(context.getContentResolver(),
                Settings.System.ANDROID_ID);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Height comes first: a display 1080 wide and 1920 high gives "1920*1080". Without a
     * WindowManager the result is "".
     */
    public static String getScreenSize(Context context) {
        Point size = new Point();
        /* Get the Window manager instance */
        WindowManager windowManager = (WindowManager) context.getSystemService(

                Context.WINDOW_SERVICE);
        String screensize = "";
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            size.x = display.getWidth();
            size.y = display.getHeight();
            screensize = size.y + "*" + size.x;
        }
        return screensize;
    }

    public static boolean isOaidSupported() {
        if (HIOSDK.getInstance().oaidSupport != null) {
            return HIOSDK.getInstance().oaidSupport.isSupport();
        }
        return false;
    }

    public static long getAppRequestTime(Context context) {
        return System.currentTimeMillis();
    }

    public static String formatTime(long time) {
        // A fresh SimpleDateFormat is made per call, so threads never share one, since that class
        // keeps mutable state. Output is in the default time zone, with a colon before the three
        // millisecond digits.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        Date date = new Date(time);
        return format.format(date);
    }

    /**
     * This is the reverse of formatTime with the same pattern; text that does not parse yields -1
     * instead of an exception.
     */
    public static long parseTime(String timeStr) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        try {
            Date date = format.parse(timeStr);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * The high half of the UUID is the int hashCode of "35" followed by thirteen digits, each the
     * length of a Build field modulo 10: a BOARD of length 8 adds "8", one of length 12 adds "2".
     * The low half is the hashCode of Build.SERIAL, read by reflection.
     */
    private static String buildDeviceUuid() { // 15 digits.
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10)
                + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
                + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10)
                + (Build.HOST.length() % 10) + (Build.ID.length() % 10)
                + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
                + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
                + (Build.USER.length() % 10); // 13 digits
        String serial = null;
        try {
            serial = Build.class.getField("SERIAL").get(null).toString();
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode())
                    .toString();
        } catch (Exception exception) {
            // If reading SERIAL fails in any way, the fixed text "serial" is hashed instead, so
            // the UUID then depends only on the build-field digits.
            serial = "serial";
        }
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode())
                .toString();
    }
}
