/*
 * Keeps pending events as a JSON array in cache/hiocachedata.dat under the app's cache directory,
 * through one process-wide instance. addEvent and removeEvent each start a thread that holds the
 * EventCache.class monitor while it reads the whole file with readCache, edits the array and
 * rewrites the file, so their edits are serialised; getCount reads the file without that monitor.
 * Only APP_LAUNCH, USER_LOGIN, CREATE_ROLE and USER_PAY events are stored, and storing one starts
 * RetryUploader if it is not running. The saveTime stamped on each stored event is the key that
 * removeEvent matches.
 */
package com.velretia.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventCache {
    private static volatile EventCache instance;
    /**
     * Set once, by the first getInstance call; contexts passed later are ignored. A null here
     * makes each operation do nothing, returning "" or 0 where a value is expected.
     */
    private Context context;

    private EventCache(Context context) {
        this.context = context;
    }

    /**
     * This runs on the calling thread, so the file is written before the call returns. removeEvent's
     * final write also goes through here, inside the cache's lock.
     */
    void writeCache(final String content) {
        if (context != null) {
            // The directory and file are created on demand. The child name's leading slash still
            // resolves to cache/hiocachedata.dat, the same path that readCache and getCount build
            // by concatenation.
            File eventCacheDir = new File(context.getApplicationContext().getCacheDir().getAbsolutePath(), "cache");
            if (!eventCacheDir.exists()) {
                eventCacheDir.mkdirs();
            }
            File eventFile = new File(eventCacheDir, "/hiocachedata.dat");
            try {
                if (!eventFile.exists())
                    eventFile.createNewFile();
                // Parsing the content as a JSONArray before writing means text that is not a JSON
                // array throws JSONException and leaves the file's previous contents in place.
                JSONArray eventArray = new JSONArray(content);
                String jsonString = eventArray.toString();
                try (FileOutputStream out = new FileOutputStream(eventFile)) {
                    out.write(jsonString.getBytes());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static EventCache getInstance(Context context) {
        if (instance == null) {
            synchronized (EventCache.class) {
                if (instance == null) {
                    instance = new EventCache(context);
                }
            }
        }
        return instance;
    }

    public void addEvent(final String eventJson) {
        if (context != null)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The read, merge and write run under the cache's lock, so a concurrent add or
                    // remove does not work from a stale read.
                    synchronized (EventCache.class) {
                        File eventCacheDir = new File(context.getApplicationContext().getCacheDir().getAbsolutePath(), "cache");
                        if (!eventCacheDir.exists()) {
                            eventCacheDir.mkdirs();
                        }
                        File eventFile = new File(eventCacheDir, "/hiocachedata.dat");
                        if (!eventFile.exists()) {
                            try {
                                eventFile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // An empty file, whether new or emptied, reads as "" and starts a new
                        // array instead of failing to parse.
                        String eventCache = readCache();
                        try {
                            JSONArray jsonArray = null;
                            if (TextUtils.isEmpty(eventCache)) {
                                jsonArray = new JSONArray();
                            } else {
                                jsonArray = new JSONArray(eventCache);
                            }
                            JSONObject event = new JSONObject(eventJson);
                            String eventType = event.optString("event_type");
                            // Events of any other type are dropped: the file is not rewritten and
                            // the uploader is not started.
                            if (eventType.equals("APP_LAUNCH") || eventType.equals("USER_LOGIN")
                                    || eventType.equals("CREATE_ROLE") || eventType.equals("USER_PAY")) {
                                mergeEvent(jsonArray, event);
                                String jsonString = jsonArray.toString();
                                try (FileOutputStream out = new FileOutputStream(eventFile)) {
                                    out.write(jsonString.getBytes());
                                }
                                // The uploader is started only after the write, so the newly
                                // stored event is already on disk; the running check skips start
                                // when RetryUploader reports it is already running.
                                if (!RetryUploader.getInstance(context).running) {
                                    RetryUploader.getInstance(context).start();
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed eventJson or unparsable cache text lands here, so
                            // nothing is written and the uploader is not started.
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }).start();
    }

    /**
     * Returns 0 for a missing file, empty text, unparsable JSON or a read error. Each byte becomes
     * one char, which is enough here because only the array's length is used.
     */
    public int getCount() {
        if (context == null)
            return 0;
        StringBuilder stringBuilder = new StringBuilder();
        String dataPath = context.getApplicationContext().getCacheDir().getAbsolutePath() + "/cache/" + "hiocachedata.dat";
        File dataFile = new File(dataPath);
        if (!dataFile.exists())
            return 0;
        try {
            InputStream in = null;
            in = new FileInputStream(dataFile);
            int len = 0;
            while ((len = in.read()) != -1) {
                stringBuilder.append((char) len);
            }
            in.close();
            if (TextUtils.isEmpty(stringBuilder.toString())) {
                return 0;
            }
            JSONArray jsonArray = new JSONArray(stringBuilder.toString());
            if (jsonArray.length() == 0)
                return 0;
            return jsonArray.length();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Merges one event into the array in place. An entry matches when both its ssid and its
     * event_type equal the new event's. While scanning, each entry up to and including the match
     * that lacks imei or oaid is backfilled from the new event. With no match, the event is
     * stamped with saveTime and appended.
     */
    private void mergeEvent(JSONArray eventArray, JSONObject event) {
        if (eventArray.length() == 0) {
            try {
                event.put("saveTime", System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            eventArray.put(event);
            return;
        }
        int index = -1;
        String eventSsid = event.optString("ssid");
        String eventType = event.optString("event_type");
        String eventImei = event.optString("imei");
        String eventOaid = event.optString("oaid");
        String tempImei = "";
        String tempOaid = "";
        for (int i = 0; i < eventArray.length(); i++) {
            JSONObject obj = eventArray.optJSONObject(i);
            String objSsid = obj.optString("ssid");
            String objEventType = obj.optString("event_type");
            tempImei = obj.optString("imei");
            tempOaid = obj.optString("oaid");
            try {
                if (TextUtils.isEmpty(tempImei) && !TextUtils.isEmpty(eventImei)) {
                    obj.put("imei", eventImei);
                }
                if (TextUtils.isEmpty(tempOaid) && !TextUtils.isEmpty(eventOaid)) {
                    obj.put("oaid", eventOaid);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The loop stops at the first match, so tempImei and tempOaid then hold the matched
            // entry's values, which the branch below copies into the new event where it lacks
            // them.
            if (eventSsid.equals(objSsid) && eventType.equals(objEventType)) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            try {
                event.put("saveTime", System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            eventArray.put(event);
        } else {
            try {
                if (TextUtils.isEmpty(eventImei) && !TextUtils.isEmpty(tempImei)) {
                    event.put("imei", tempImei);
                }
                if (TextUtils.isEmpty(eventOaid) && !TextUtils.isEmpty(tempOaid)) {
                    event.put("oaid", tempOaid);
                }
                event.put("saveTime", System.currentTimeMillis());
                // A matching USER_PAY is appended instead of replacing, so each payment stays
                // queued; other types overwrite the match. Example: a cached APP_LAUNCH for ssid A
                // with an empty imei, merged with a new APP_LAUNCH for A carrying imei X, first
                // gets imei X and is then replaced by the new event with a fresh saveTime.
                if (!eventType.equals("USER_PAY")) {
                    eventArray.put(index, event);
                } else {
                    eventArray.put(eventArray.length(), event);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole file as UTF-8, one char at a time; a missing file or a read error gives "".
     * It takes no lock itself, so callers that edit the file hold the EventCache.class monitor
     * around it.
     */
    String readCache() {
        if (context == null)
            return "";
        StringBuilder stringBuilder = new StringBuilder();

        String dataPath = context.getApplicationContext().getCacheDir().getAbsolutePath() + "/cache/" + "hiocachedata.dat";
        File dataFile = new File(dataPath);
        try {
            Reader in = null;
            in = new InputStreamReader(new FileInputStream(dataFile), "UTF-8");
            int len = 0;
            while ((len = in.read()) != -1) {
                stringBuilder.append((char) len);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        return stringBuilder.toString();

    }


    public void removeEvent(final JSONObject event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (EventCache.class) {
                    String eventCache = readCache();
                    try {
                        JSONArray jsonArray = new JSONArray(eventCache);
                        // An event without saveTime throws here and abandons the removal, leaving
                        // the file unchanged. An empty cache fails to parse on the line above,
                        // with the same result.
                        long saveTime = event.getLong("saveTime");
                        for (int i = 0; i < jsonArray.length(); i++){
                            long eventCacheTime = ((JSONObject)jsonArray.get(i)).getLong("saveTime");
                            // Entries are compared only by the millisecond saveTime that
                            // mergeEvent stamped; every other field is ignored.
                            if (saveTime == eventCacheTime){
                                jsonArray.remove(i);
                            }
                        }
                        writeCache(jsonArray.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }
}
