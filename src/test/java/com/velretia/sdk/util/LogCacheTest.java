/*
 * Tests LogCache, the journal of API calls, with the network off so that the sender leaves entries
 * where they are. Entries are keyed by sign: logApiCall, logResponse and logResult fill one
 * entry's step, params and response and update its code. A blank sign adds a separate entry each
 * time.
 */
package com.velretia.sdk.util;

import static com.velretia.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import com.velretia.sdk.HIOSDK;
import com.velretia.sdk.TestSupport;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogCacheTest {
    /** The Application LogCache keeps: the one of the first test run in this JVM. */
    private static Application first;
    private LogCache journal;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        if (first == null) {
            first = app;
        }
        // Files are therefore read from first's cache directory, the one the journal was created
        // with.
        journal = LogCache.getInstance(first);
        // Offline, so the sender started by a result keeps the journal as it is.
        HIOSDK.getInstance().init(app, TestSupport.APP_ID, TestSupport.TOKEN);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private JSONArray entries() throws Exception {
        String logs = journal.readLogs();
        // An empty file counts as no entries.
        return new JSONArray(logs.isEmpty() ? "[]" : logs);
    }

    private JSONObject entry(String sign) throws Exception {
        JSONArray entries = entries();
        for (int i = 0; i < entries.length(); i++) {
            if (sign.equals(entries.getJSONObject(i).optString("sign"))) {
                return entries.getJSONObject(i);
            }
        }
        return null;
    }

    private int unsigned() throws Exception {
        JSONArray entries = entries();
        int count = 0;
        for (int i = 0; i < entries.length(); i++) {
            // Entries without a sign key are the ones logged with a blank sign.
            count += entries.getJSONObject(i).has("sign") ? 0 : 1;
        }
        return count;
    }

    @Test
    public void callsOfOneSignMergeIntoOneEntryAndUnsignedCallsAddOne() throws Exception {
        // Starts 5 seconds in the past so that the cost comes out well above zero.
        long start = System.currentTimeMillis() - 5000;
        journal.logApiCall(start, "sign-a", "step-1", false);
        await("the step", 5000, () -> entry("sign-a") != null);
        journal.logResponse("params-1", "sign-a");
        // After logResponse the entry's code is expected to be 602, and logResult then sets it to
        // the given 5.
        await("the params", 5000, () -> entry("sign-a").getInt("code") == 602);
        journal.logResult("result-1", 5, "sign-a");
        await("the result", 5000, () -> entry("sign-a").getInt("code") == 5);

        JSONObject entry = entry("sign-a");
        JSONObject msg = new JSONObject(entry.getString("msg"));
        assertEquals("step-1", msg.getString("step"));
        assertEquals("params-1", msg.getString("params"));
        assertEquals("result-1", msg.getString("response"));
        // startTime is the formatted start, and cost equals endTime parsed back minus start, so
        // both fields must use the same time format.
        assertEquals(DeviceInfo.formatTime(start), entry.getString("startTime"));
        assertEquals(DeviceInfo.parseTime(entry.getString("endTime")) - start, entry.getLong("cost"));

        int before = unsigned();
        // Two calls with a blank sign must give two entries, unlike the sign-a calls, which merged
        // into one.
        journal.logApiCall(start, "", "blank-1", false);
        await("one unsigned entry", 5000, () -> unsigned() == before + 1);
        journal.logApiCall(start, "", "blank-2", false);
        await("another unsigned entry", 5000, () -> unsigned() == before + 2);
    }

    @Test
    public void removeLogDropsOnlyTheFirstEntryOfItsSign() throws Exception {
        // Writes the journal file directly, with two entries of sign a that differ only by n.
        File file = new File(first.getCacheDir(), "cache/hiocachelog.dat");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write("[{\"sign\":\"a\",\"n\":1},{\"sign\":\"b\"},{\"sign\":\"a\",\"n\":2}]".getBytes());
        out.close();

        // Only the sign is given. The first a entry is removed, and b stays ahead of the later a
        // with n 2.
        journal.removeLog(new JSONObject().put("sign", "a"));
        await("two entries", 5000, () -> entries().length() == 2);
        assertEquals("b", entries().getJSONObject(0).getString("sign"));
        assertEquals(2, entries().getJSONObject(1).getInt("n"));
    }
}
