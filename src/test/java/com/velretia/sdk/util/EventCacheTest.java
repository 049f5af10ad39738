/*
 * Tests EventCache, whose writes finish asynchronously, so each step writes and then polls
 * readCache and getCount until the change appears. setUp writes an empty array so that every test
 * starts from zero events.
 */
package com.velretia.sdk.util;

import static com.velretia.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventCacheTest {
    private EventCache cache;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cache = EventCache.getInstance(app);
        cache.writeCache("[]");
        await("an empty cache", 5000, () -> cache.getCount() == 0);
    }

    /**
     * Waits both for the text to change and for the expected count, so a merge that keeps the
     * count the same must still rewrite the file. It returns the parsed cache.
     */
    private JSONArray add(String type, String imei, String oaid, int expectedCount) throws Exception {
        String before = cache.readCache();
        cache.addEvent(new JSONObject().put("ssid", "s-1").put("event_type", type)
                .put("imei", imei).put("oaid", oaid).toString());
        await(type + " written", 5000, () -> !cache.readCache().equals(before) && cache.getCount() == expectedCount);
        return new JSONArray(cache.readCache());
    }

    @Test
    public void eventsMergeBySsidAndTypeAndEveryPaymentIsKept() throws Exception {
        add("APP_LAUNCH", "", "oaid-1", 1);
        // A second APP_LAUNCH for ssid s-1 merges into the first: the count stays at 1, and each
        // blank field is filled from whichever event had a value.
        add("APP_LAUNCH", "imei-1", "", 1);
        // Not a kept type: nothing is written, so the next add still counts 2.
        cache.addEvent(new JSONObject().put("ssid", "s-1").put("event_type", "AD_SHOW").toString());
        // USER_PAY events are never merged, so two payments take the count to 2 and then to 3.
        add("USER_PAY", "", "", 2);
        JSONArray events = add("USER_PAY", "", "", 3);

        JSONObject launch = events.getJSONObject(0);
        assertEquals("imei-1", launch.getString("imei"));
        assertEquals("oaid-1", launch.getString("oaid"));
        assertEquals("USER_PAY", events.getJSONObject(1).getString("event_type"));
        assertEquals("USER_PAY", events.getJSONObject(2).getString("event_type"));
    }

    @Test
    public void removeEventDropsTheEntryWithItsSaveTime() throws Exception {
        add("APP_LAUNCH", "", "", 1);
        JSONArray events = add("USER_LOGIN", "", "", 2);

        // Passes the entry exactly as it was read back from the cache, with every field it was
        // saved with.
        cache.removeEvent(events.getJSONObject(0));
        await("one cached event", 5000, () -> cache.getCount() == 1);
        assertEquals("USER_LOGIN", new JSONArray(cache.readCache()).getJSONObject(0).getString("event_type"));
    }

    @Test
    public void addsAndARemoveRunningTogetherLoseNothing() throws Exception {
        JSONObject launch = add("APP_LAUNCH", "", "", 1).getJSONObject(0);
        // The remove is not awaited, so it runs at the same time as the four adds that follow.
        cache.removeEvent(launch);
        for (String type : new String[]{"USER_LOGIN", "CREATE_ROLE", "USER_PAY", "USER_PAY"}) {
            cache.addEvent(new JSONObject().put("ssid", "s-1").put("event_type", type).toString());
        }
        await("four cached events", 5000, () -> cache.getCount() == 4);
        // Waits another half second and checks again, so that a late write that changed the count
        // would be caught.
        Thread.sleep(500);
        assertEquals(4, cache.getCount());
        assertEquals(-1, cache.readCache().indexOf("APP_LAUNCH"));
    }
}
