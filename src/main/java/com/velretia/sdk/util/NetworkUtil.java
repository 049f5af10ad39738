/*
 * Reports connectivity in two ways: getNetworkName classifies the active connection as a text
 * label, and isNetworkConnected says whether a usable connection exists. The label takes two
 * passes. First, getRawNetworkType reads the connection and, for mobile data, the telephony
 * network type, using sentinel numbers for Wi-Fi and for no connection. Then toNetworkGroup folds
 * that into a small group code, which the switch in getNetworkName maps to text.
 */
package com.velretia.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

public class NetworkUtil {
    // Maps the active connection to a label such as WIFI or NET_4G.
    public static String getNetworkName(Context context) {
        String netName;
        // Example: an LTE connection gives NETWORK_TYPE_LTE, which groups to 3 and is labelled
        // "NET_4G". Group 0 and -1 (no connection) both fall to the default "unKnow". The default
        // sits mid-switch, but every case breaks, so the order does not matter.
        switch(NetworkUtil.getRawNetworkType(context)) {
            case 1:
                netName = "NET_2G";
                break;
            case 2:
                netName = "NET_3G";
                break;
            case 3:
                netName = "NET_4G";
                break;
            default:
                netName = "unKnow";
                break;
            case 20:
                netName = "NET_5G";
                break;
            case -101:
                netName = "WIFI";
        }

        return netName;
    }

    private static int getRawNetworkType(Context context) {
        int netType;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // The network must be both available and connected; otherwise the result is the -1
            // no-connection sentinel.
            if(info != null && info.isAvailable() && info.isConnected()) {
                int nType = info.getType();
                if(nType == ConnectivityManager.TYPE_WIFI) {
                    netType = -101;
                } else if(nType == ConnectivityManager.TYPE_MOBILE) {
                    TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                    netType = telephonyManager.getNetworkType();
                } else {
                    // A connection that is neither Wi-Fi nor mobile, such as Ethernet, becomes 0
                    // and so reads as unknown.
                    netType = 0;
                }
            } else {
                netType = -1;
            }
        } catch (Exception e) {
            // Any failure, such as a missing system service, returns 0 instead of throwing.
            e.printStackTrace();
            netType = 0;
        }

        return toNetworkGroup(netType);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivity != null) {
            // Before Android M, the older NetworkInfo check is used. From M on, the active
            // network's capabilities must include Wi-Fi, cellular or Ethernet transport, and null
            // capabilities count as offline.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                return info != null && info.isConnected();
            } else {
                NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
                return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
            }
        } else {
            return false;
        }
    }

    // Groups a telephony network type: 1 = 2G, 2 = 3G, 3 = 4G, 20 = 5G; -101 is Wi-Fi, -1 is no connection.
    private static int toNetworkGroup(int rawNetworkType) {
        // The sentinels are negative, so they cannot clash with telephony type constants, and they
        // pass through unchanged. For example, HSPAP groups to 2 and is labelled "NET_3G".
        switch(rawNetworkType) {
            case -101:
                return -101;
            case -1:
                return -1;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return 0;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 1;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 3;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 20;
        }
    }
}
