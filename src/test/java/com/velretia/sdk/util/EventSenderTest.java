/*
 * Tests how EventSender uploads the LogCache journal to a local EventServer. Entries arrive one
 * per call, the journal empties, and the sender's running flag drops when it is done. A single
 * test walks through an SSL error in environment 2, two tracked events, and one event tracked
 * while offline.
 */
package com.velretia.sdk.util;

import static com.velretia.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velretia.sdk.TestSupport;
import com.velretia.sdk.TestSupport.Answer;
import com.velretia.sdk.request.EventTracker;
import com.velretia.sdk.request.RequestManager;
import com.velretia.sdk.server.EventServer;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class EventSenderTest {

    /**
     * Each track must succeed with a response, so a failed send fails the test here rather than at
     * a later check.
     */
    private static void track(Application app) throws InterruptedException {
        Answer answer = new Answer();
        new EventTracker(app).track(app, "APP_LAUNCH", null, answer);
        assertNotNull(answer.await().response);
    }

    @Test
    public void theJournalIsUploadedOneEntryPerCallAndThenStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventServer server = TestSupport.startSdk(2);
        LogCache journal = LogCache.getInstance(app);
        EventSender sender = EventSender.getInstance(app);

        // Environment 2: the blank certificate type fails, the error is journaled and uploaded.
        RequestManager.getInstance(app);
        await("the SSL error entry at the server", 10000, () -> server.logs.size() == 1);
        assertTrue(server.logs.get(0).getString("sign").endsWith("_getSLLContext==1"));
        // Both conditions are needed, since an empty journal with the sender still running could
        // still lead to another upload.
        await("an empty journal and a stopped sender", 5000, () -> "[]".equals(journal.readLogs()) && !sender.running);

        // Two events of one type in a row after the journal drained; reporting goes on.
        track(app);
        track(app);
        await("both entries at the server", 25000, () -> server.logs.size() >= 3
                && "[]".equals(journal.readLogs()) && !sender.running);

        // A later event, journaled offline: its result starts the sender, which waits for the network.
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Keeps the current network info so it can be restored later, then clears it to go
        // offline.
        NetworkInfo online = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        track(app);
        // The test expects the result to start the sender, which then keeps the entry until the
        // network returns.
        await("the sender started by the third result", 5000, () -> sender.running);
        network.setActiveNetworkInfo(online);
        await("the third entry at the server", 15000, () -> server.logs.size() >= 4
                && "[]".equals(journal.readLogs()) && !sender.running);

        // After a one-second pause the count must still be 4, which shows that nothing was
        // uploaded twice.
        Thread.sleep(1000);
        assertEquals(4, server.logs.size());
        Set<String> signs = new HashSet<>();
        // Entries 1 to 3 belong to the tracked events: each must have step, params and response in
        // msg, code 0, and a sign of its own.
        for (JSONObject entry : server.logs.subList(1, 4)) {
            signs.add(entry.getString("sign"));
            JSONObject msg = new JSONObject(entry.getString("msg"));
            assertTrue(msg.has("step") && msg.has("params") && msg.has("response"));
            assertEquals(0, entry.getInt("code"));
        }
        assertEquals(3, signs.size());
        server.stop();
    }
}
