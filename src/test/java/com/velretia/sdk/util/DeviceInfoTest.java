/*
 * Tests how DeviceInfo reads the IMEI, OAID, unique id and network name, using the
 * TelephonyManager and ConnectivityManager shadows, granted or denied permissions and Settings. It
 * also checks what gets kept in AppPrefs. imeiAtApi fakes Build.VERSION.SDK_INT for a single call
 * so that the branches for older and newer API levels can both run.
 */
package com.velretia.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.velretia.sdk.common.modle.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private Application app;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        telephony = shadowOf(app.getSystemService(TelephonyManager.class));
    }

    /**
     * The real SDK_INT is restored in finally, so a failed assertion cannot leave the fake level
     * set for later tests.
     */
    private String imeiAtApi(int sdk) {
        int real = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            return DeviceInfo.getImei(app);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", real);
        }
    }

    @Test
    public void imeiBelowApi29ComesFromSlotZeroThenSlotOneAndIsKept() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        telephony.setDeviceId(0, "imei-0");
        telephony.setDeviceId(1, "imei-1");
        assertEquals("imei-0", imeiAtApi(28));
        // Once an IMEI has been read it is kept, so a new value in slot 0 is ignored and imei-0
        // comes back again.
        telephony.setDeviceId(0, "imei-new");
        assertEquals("imei-0", imeiAtApi(28));

        // Clearing the kept value and blanking slot 0 makes the next read fall through to slot 1,
        // and that value is then kept too.
        AppPrefs.setImei(app, "");
        telephony.setDeviceId(0, "");
        assertEquals("imei-1", imeiAtApi(28));
        assertEquals("imei-1", AppPrefs.getImei(app));
        // From API 29 the result is expected to be empty, even with a kept value and the
        // permission granted.
        assertEquals("", imeiAtApi(29));
    }

    @Test
    public void imeiIsBlankAndDelayedWhenThePermissionIsDenied() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        telephony.setDeviceId(0, "imei-0");
        assertEquals("", imeiAtApi(28));
        // The denial is recorded as hio_imei_delayed in the hio_prefs preferences file.
        assertTrue(app.getSharedPreferences("hio_prefs", 0).getBoolean("hio_imei_delayed", false));
    }

    @Test
    public void oaidIsFetchedOnceAndKept() {
        // The first call fetches an OAID, which must be non-empty, saved in AppPrefs and reported
        // as supported.
        String oaid = DeviceInfo.getDeviceId(app);
        assertFalse(oaid.isEmpty());
        assertEquals(oaid, AppPrefs.getOaid(app));
        assertTrue(DeviceInfo.isOaidSupported());
        // Once saved, the kept value is returned instead of a new fetch.
        AppPrefs.setOaid(app, "kept");
        assertEquals("kept", DeviceInfo.getDeviceId(app));
    }

    @Test
    public void uniqueIdIsSavedOnFirstUseAndStaysTheSame() {
        String ssid = DeviceInfo.getUniqueId(app);
        assertTrue(ssid.matches("[0-9a-f]{32}"));
        assertEquals(ssid, AppPrefs.getSsid(app));
        // Changing android_id after the first call must not change the ssid, because the saved one
        // is returned.
        Settings.System.putString(app.getContentResolver(), "android_id", "other");
        assertEquals(ssid, DeviceInfo.getUniqueId(app));
    }

    @Test
    public void networkNameFollowsTheActiveConnection() {
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Robolectric starts with an active connection, so the device counts as connected from the
        // start.
        assertTrue(NetworkUtil.isNetworkConnected(app));
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals("NET_3G", DeviceInfo.getNetworkType(app));
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        assertEquals("NET_5G", DeviceInfo.getNetworkType(app));
        // An active Wi-Fi connection takes precedence, so the result is WIFI even though the
        // telephony type is still NR.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("WIFI", DeviceInfo.getNetworkType(app));
        // With no active network the name is unKnow and the device is not connected.
        network.setActiveNetworkInfo(null);
        assertEquals("unKnow", DeviceInfo.getNetworkType(app));
        assertFalse(NetworkUtil.isNetworkConnected(app));
    }
}
