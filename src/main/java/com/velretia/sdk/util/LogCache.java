/*
 * Records request log entries as a JSON array in cache/hiocachelog.dat, one entry per sign, and
 * starts EventSender once an entry is ready to send. logApiCall, logResponse and logResult each
 * queue a saveLog task that, under the write lock, reads the file, merges the detail into the
 * entry with the same sign or appends a new one, and rewrites the file; checkUpload runs after the
 * lock is released. removeLog deletes one entry by sign under the same lock and stops EventSender
 * when none are left.
 */
package com.velretia.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogCache {
    private static volatile LogCache instance;
    private Context context;
    /**
     * Guards the log file. saveLog and removeLog hold the write lock while they call readLogs,
     * which then also takes the read lock; ReentrantReadWriteLock lets the thread that holds the
     * write lock do so. Other callers of readLogs wait while a write is in progress.
     */
    ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Two unbounded cached pools let adds and removes run on separate threads; the write lock is
     * what orders them against each other.
     */
    private static ExecutorService addExecutor = Executors.newCachedThreadPool();
    private static ExecutorService removeExecutor = Executors.newCachedThreadPool();

    private LogCache(Context context) {
        this.context = context;
    }

    private JSONObject putResponse(String response, JSONObject obj) {
        try {
            obj.put("response", response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Steps accumulate: an existing "a" plus a new "b" becomes "a" and "b" joined by a newline.
     */
    private JSONObject appendStep(String step, JSONObject obj) {
        try {
            if (obj.has("step")) {
                obj.put("step", obj.optString("step") + "\n" + step);
            } else {
                obj.put("step", step);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static LogCache getInstance(Context context) {
        if (instance == null) {
            // Creation locks the EventCache.class monitor, which EventCache also holds during its
            // file edits.
            synchronized (EventCache.class) {
                if (instance == null) {
                    instance = new LogCache(context);
                }
            }
        }
        return instance;
    }

    /**
     * Detail type 1 with code 601: the message becomes a step on the entry for this sign, and
     * force decides whether an upload start follows the write.
     */
    public void logApiCall(long startTime, String sign, String msg, boolean force) {
        saveLog(startTime, 601, msg, "", "", sign, 1, force);
    }

    public void logResponse(String params, String sign) {
        // Detail type 2 with code 602, with startTime -1 meaning now; this call does not trigger
        // an upload by itself.
        saveLog(-1, 602, "", params, "", sign, 2, false);
    }

    public void logResult(String result, int code, String sign) {
        // Detail type 3 stores the response, puts the caller's code in place of the entry's code,
        // and always requests an upload.
        saveLog(-1, code, "", "", result, sign, 3, true);
    }


    private void saveLog(final long startTime, final int code, final String step, final String params, final String response,
                         final String sign, final int detailType, final boolean upload) {
        if (context != null)
            LogCache.addExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    lock.writeLock().lock();
                    File logFile = getLogFile("/hiocachelog.dat");
                    String logCache = readLogs();
                    // Backspace, carriage return, newline and tab characters are stripped before
                    // parsing. Newlines inside values, such as appendStep's separator, are written
                    // by org.json as escaped backslash-n text and so survive.
                    logCache = logCache.replaceAll("[\b\r\n\t]*", "");
                    String result = mergeLogs(logCache, startTime, code, step, params, response, sign, detailType, upload);
                    // An empty result means the merge failed, and writeFile skips empty content,
                    // so the file keeps its previous contents.
                    writeFile(result, logFile);
                    lock.writeLock().unlock();
                    checkUpload(detailType, upload);

                }
            });
    }

    private File getLogFile(String fileName) {
        File logCacheDir = new File(context.getApplicationContext().getCacheDir().getAbsolutePath(), "cache");
        if (!logCacheDir.exists()) {
            logCacheDir.mkdirs();
        }
        File logFile = new File(logCacheDir,fileName);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return logFile;
    }

    /**
     * Each entry whose sign equals a non-empty sign is updated in place: code is overwritten,
     * endTime is set to now, cost is recomputed from the stored startTime text, and the detail is
     * added to msg. msg is kept as a JSON string, so it is parsed and serialised again. With no
     * match, or an empty sign, a new entry is appended. Example: logApiCall(t0, "s1", "a", false)
     * and then logApiCall(t1, "s1", "b", false) leave one s1 entry with code 601, startTime from
     * t0, and step "a" and "b" joined by a newline.
     */
    private String mergeLogs(String logCache, long startTime, int code, String step, String params, String response,
                             String sign, int detailType, boolean upload) {
        try {
            JSONArray jsonArray = null;
            if (TextUtils.isEmpty(logCache)) {
                jsonArray = new JSONArray();
            } else {
                jsonArray = new JSONArray(logCache);
            }
            if (jsonArray.length() < 1) {
                JSONObject logInfo = createLogEntry(startTime, code, step, params, response, sign, detailType);
                jsonArray.put(logInfo);
            } else {
                int index = -1;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.optJSONObject(i);
                    String jsonSign = jsonObj.optString("sign");
                    if (!TextUtils.isEmpty(sign) && jsonSign.equals(sign)) {
                        String msg = jsonObj.optString("msg");
                        jsonObj.put("code", code);
                        long now = System.currentTimeMillis();
                        jsonObj.put("endTime", DeviceInfo.formatTime(now));
                        if (jsonObj.has("startTime")) {
                            long start = DeviceInfo.parseTime(jsonObj.optString("startTime"));
                            jsonObj.put("cost", now - start);
                        }
                        // An entry whose msg is missing or is not JSON throws here; the whole
                        // merge then returns "" and nothing is written.
                        JSONObject jsonMsg = new JSONObject(msg);
                        jsonMsg = attachDetail(detailType, jsonMsg, step, params, response);
                        jsonObj.put("msg", jsonMsg.toString());
                        jsonArray.put(i, jsonObj);
                        index = i;
                    }
                }
                if (index == -1) {
                    JSONObject logInfo = createLogEntry(startTime, code, step, params, response, sign, detailType);
                    jsonArray.put(logInfo);
                }
            }
            return jsonArray.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    private void writeFile(String content, File logFile) {
        if (!TextUtils.isEmpty(content)) {
            try (FileOutputStream out = new FileOutputStream(logFile)) {
                out.write(content.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A startTime of -1 stands for now and gives cost 0; otherwise cost is now minus startTime in
     * milliseconds. The sign key is left out when sign is empty, so such an entry is never matched
     * by mergeLogs or deleted by removeLog.
     */
    private JSONObject createLogEntry(long startTime, int code, String step, String params, String response, String sign, int detailType) {
        JSONObject logInfo = new JSONObject();
        long now = System.currentTimeMillis();

        try {
            logInfo.put("startTime", startTime == -1 ? DeviceInfo.formatTime(System.currentTimeMillis()) :
                    DeviceInfo.formatTime(startTime));
            if (now != -1) {
                logInfo.put("endTime", DeviceInfo.formatTime(now));
                logInfo.put("cost", startTime == -1 ? 0 : now - startTime);
            }
            logInfo.put("code", code);
            if (!TextUtils.isEmpty(sign)) {
                logInfo.put("sign", sign);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject logMsg = new JSONObject();

        try {
            logMsg = attachDetail(detailType, logMsg, step, params, response);
            logInfo.put("msg", logMsg.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return logInfo;
    }

    /**
     * Types 1, 2 and 3 add step, params and response to msg respectively; any other value leaves
     * msg unchanged.
     */
    private JSONObject attachDetail(int detailType, JSONObject logMsg, String step, String params, String response) {
        if (detailType == 1) {
            logMsg = appendStep(step, logMsg);
        } else if (detailType == 2) {
            logMsg = attachParams(params, logMsg);
        } else if (detailType == 3) {
            logMsg = putResponse(response, logMsg);
        }
        return logMsg;
    }

    private JSONObject attachParams(String params, JSONObject logMsg) {
        try {
            logMsg.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return logMsg;
    }

    /**
     * Returns the file's lines joined with no separator, or "" when context is null, the file is
     * missing or reading fails.
     */
    public String readLogs() {
        if (context == null)
            return "";
        lock.readLock().lock();
        StringBuilder stringBuilder = new StringBuilder();
        String dataPath = context.getApplicationContext().getCacheDir().getAbsolutePath() + "/cache/" + "hiocachelog.dat";
        File dataFile = new File(dataPath);
        BufferedInputStream in = null;
        BufferedReader inputReader = null;
        String line;
        try {
            in = new BufferedInputStream(new FileInputStream(dataFile));
            inputReader = new BufferedReader(new InputStreamReader(in, "utf-8"), 5 * 1024 * 1024);
            while ((line = inputReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (inputReader != null) {
                    inputReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lock.readLock().unlock();
        }
        return stringBuilder.toString();

    }

    private void checkUpload(int detailType, boolean upload) {
        if (detailType == 3 || upload) {
            if (!EventSender.getInstance(context).running) {
                EventSender.getInstance(context).start();
            }
        }
    }

    /**
     * Only the first entry with the given non-empty sign is removed, and an empty or unparsable
     * file leaves everything as it is. When the array becomes empty, EventSender is stopped and
     * "[]" is still written.
     */
    public void removeLog(final JSONObject log) {
        LogCache.removeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                lock.writeLock().lock();
                String logCache = readLogs();
                if (!TextUtils.isEmpty(logCache)) {
                    try {
                        JSONArray jsonArray = new JSONArray(logCache);
                        String logSign = log.optString("sign");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String cacheSign = ((JSONObject) jsonArray.get(i)).optString("sign");
                            if (!TextUtils.isEmpty(logSign) && logSign.equals(cacheSign)) {
                                jsonArray.remove(i);
                                break;
                            }
                        }
                        if (jsonArray.length() == 0){
                            EventSender.getInstance(context).stop();
                        }
                        File logFile = getLogFile("/hiocachelog.dat");
                        writeFile(jsonArray.toString(), logFile);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                lock.writeLock().unlock();
            }
        });
    }
}
