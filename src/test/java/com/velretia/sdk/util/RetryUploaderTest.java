/*
 * Checks that an event the server refuses is kept in EventCache and sent again by RetryUploader.
 * The server first answers 500, so the track call must report that code and the event must land in
 * the cache. The server is then set to accept, and the event must arrive at the server and the
 * cache must empty. The server's events list, the cache count and the uploader's running flag are
 * polled, since the resend happens off the test thread.
 */
package com.velretia.sdk.util;

import static com.velretia.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.velretia.sdk.TestSupport;
import com.velretia.sdk.TestSupport.Answer;
import com.velretia.sdk.request.EventTracker;
import com.velretia.sdk.server.EventServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RetryUploaderTest {

    @Test
    public void aRefusedEventIsSentAgainOnceTheServerAcceptsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventServer server = TestSupport.startSdk(0);
        server.fail(500, "busy");
        Answer answer = new Answer();
        new EventTracker(app).track(app, "APP_LAUNCH", null, answer);
        assertEquals(500, answer.await().errorCode);
        EventCache cache = EventCache.getInstance(app);
        await("the refused event in the cache", 5000, () -> cache.getCount() == 1);

        // fail(0, null) makes /event accept again, so the next upload taken from the cache is
        // stored in server.events.
        server.fail(0, null);
        await("the retried event at the server", 25000, () -> server.events.size() == 1);
        assertEquals("APP_LAUNCH", server.events.get(0).getString("event_type"));
        RetryUploader uploader = RetryUploader.getInstance(app);
        // Both conditions are polled together, so the test ends only once the cache is empty and
        // the uploader has also stopped running.
        await("an empty cache and a stopped uploader", 25000, () -> cache.getCount() == 0 && !uploader.running);
        server.stop();
    }
}
