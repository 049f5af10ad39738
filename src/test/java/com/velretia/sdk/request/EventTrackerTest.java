/*
 * Tests EventTracker.track end to end against a local EventServer started with environment 0. One
 * test checks every field of a sent event. The other checks the error answers and the EventCache
 * count for a rejected token, a server error and a stopped server.
 */
package com.velretia.sdk.request;

import static com.velretia.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.velretia.sdk.HIOSDK;
import com.velretia.sdk.TestSupport;
import com.velretia.sdk.TestSupport.Answer;
import com.velretia.sdk.common.modle.AppPrefs;
import com.velretia.sdk.server.EventServer;
import com.velretia.sdk.util.EventCache;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {
    private Application app;
    private EventServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startSdk(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Uses a new EventTracker for each call; answer.await fails the test if no callback comes
     * within 20 seconds.
     */
    private Answer track(String eventType, HashMap<String, Object> props) throws InterruptedException {
        Answer answer = new Answer();
        new EventTracker(app).track(app, eventType, props, answer);
        return answer.await();
    }

    @Test
    public void reportsTheEventWithDeviceDataAndTheEncryptedToken() throws Exception {
        // Fixes android_id and an LTE network so that the expected values android-1 and NET_4G are
        // known in advance.
        Settings.System.putString(app.getContentResolver(), "android_id", "android-1");
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        HashMap<String, Object> props = new HashMap<>();
        props.put("user_id", "u-7");

        Answer answer = track("APP_LAUNCH", props);

        // The server keeps only events whose token header decrypts to TOKEN.
        JSONObject sent = server.events.get(Integer.parseInt(answer.response.getRequestId()) - 1);
        // The request id is used as a 1-based position in server.events, so id 1 reads
        // events.get(0). The data is expected to echo the event type.
        assertEquals("APP_LAUNCH", answer.response.getData());
        assertEquals("APP_LAUNCH", sent.getString("event_type"));
        assertEquals("u-7", sent.getString("user_id"));
        assertEquals("", sent.getString("imei"));
        assertEquals(AppPrefs.getOaid(app), sent.getString("oaid"));
        // ssid must be 32 lower-case hex digits, the shape of an MD5 hex digest.
        assertTrue(sent.getString("ssid").matches("[0-9a-f]{32}"));
        assertEquals("android-1", sent.getString("android_id"));
        assertEquals(Build.MODEL, sent.getString("model"));
        assertEquals(Build.VERSION.RELEASE, sent.getString("version"));
        assertEquals("NET_4G", sent.getString("net"));
        assertTrue(sent.getString("resolution").matches("\\d+\\*\\d+"));
    }

    @Test
    public void aFailedEventIsAnsweredAndCachedUnlessTheTokenIsRejected() throws Exception {
        EventCache cache = EventCache.getInstance(app);
        // The cache may already hold events, so counts are compared with this starting value.
        int before = cache.getCount();

        // Initialising again with another token is expected to make the server reject the event
        // with 401.
        HIOSDK.getInstance().init(app, TestSupport.APP_ID, "wrong-token");
        Answer rejected = track("APP_LAUNCH", null);
        assertEquals(401, rejected.errorCode);
        assertEquals("Invalid Token", rejected.message);

        HIOSDK.getInstance().init(app, TestSupport.APP_ID, TestSupport.TOKEN);
        // Makes the server answer 500 with the message busy, which the callback is expected to
        // pass on unchanged.
        server.fail(500, "busy");
        Answer refused = track("USER_LOGIN", null);
        assertEquals(500, refused.errorCode);
        assertEquals("busy", refused.message);
        // Only USER_LOGIN is kept: a cached APP_LAUNCH would make it two.
        await("the refused event in the cache", 5000, () -> cache.getCount() == before + 1);

        // With the server stopped the request cannot connect. The test expects the answer -1 with
        // no response, and expects the event to be cached anyway.
        server.stop();
        Answer unreachable = track("APP_LAUNCH", null);
        assertEquals(-1, unreachable.errorCode);
        assertNull(unreachable.response);
        await("the unsent event in the cache", 5000, () -> cache.getCount() == before + 2);
        // None of the three events, whether rejected, refused or unsent, may have been recorded by
        // the server.
        assertTrue(server.events.isEmpty());
    }
}
