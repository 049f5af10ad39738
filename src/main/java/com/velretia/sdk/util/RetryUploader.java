/*
 * Retries failed event uploads from EventCache. A singleton Timer task first runs 10 seconds after
 * start and then every 10 seconds. Each run parses the cached array and refreshes and completes
 * its first event. When a network is connected, it logs the attempt in LogCache and resends the
 * event through RequestManager to the event URL. Once the cache is empty, the task cancels and
 * drops its own Timer under the same lock as start(), so the next start() creates a fresh Timer.
 */
package com.velretia.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.bun.miitmdid.core.JLibrary;

import com.velretia.sdk.request.RequestManager;
import com.velretia.sdk.core.request.api.ApiConfig;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetryUploader {
    private static volatile RetryUploader instance;
    private Context context;
    public boolean running=false;

    private Timer timer = new Timer();
    private JSONArray events;
    private JSONObject currentEvent;

    private RetryUploader(Context context) {
        this.context = context;
    }

    /**
     * The first run waits 10 seconds; with a null context nothing is scheduled, though running was
     * already set true.
     */
    private void scheduleUpload() {
        if (context!=null) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    String eventLog = EventCache.getInstance(context).readCache();
                    if (!TextUtils.isEmpty(eventLog)) {
                        try {
                            events = new JSONArray(eventLog);

                            if (events.length()==0) {
                                synchronized (RetryUploader.this) {
                                    timer.cancel();
                                    running = false;
                                    timer=null;
                                }
                                return;
                            }
                            // Only the first cached event is handled on each tick, and this task
                            // does not remove it from the cache.
                            currentEvent = (JSONObject) events.get(0);
                            String eventType = "";

                            // An existing curr_time is overwritten with the retry time; an event
                            // without that field does not get one.
                            if(currentEvent.has("curr_time")){
                                currentEvent.put("curr_time",System.currentTimeMillis());
                            }
                            // optString gives an empty string for a missing key, so absent and
                            // empty identifiers are both filled from DeviceInfo.
                            if (TextUtils.isEmpty(currentEvent.optString("imei"))){
                                currentEvent.put("imei", DeviceInfo.getImei(context));
                            }
                            if (TextUtils.isEmpty(currentEvent.optString("oaid"))){
                                currentEvent.put("oaid",  DeviceInfo.getStoredDeviceId(context));

                            }

                            // Without an event_type, the label ends in a bare "_".
                            if (currentEvent.has("event_type")){
                                eventType =currentEvent.optString("event_type");
                            }


                            if (NetworkUtil.isNetworkConnected(JLibrary.context)) {
                                long currentTime = System.currentTimeMillis();
                                String logTime = DeviceInfo.formatTime(currentTime);
                                // Example: a time string T and an event type "x" give the label
                                // "T_x". Both the LogCache entry and the retry request carry this
                                // label.
                                String logTimeEvent = logTime + "_" + eventType;
                                LogCache.getInstance(context).logApiCall(currentTime,logTimeEvent,"{step_retry 网络重试请求}", false);
                                RequestManager.getInstance(context).retryEvent(ApiConfig.getEventUrl(), logTimeEvent, currentEvent);
                            }

                        } catch (JSONException e) {
                            // A malformed cache skips only this tick; polling continues.
                            e.printStackTrace();
                        }

                    }else{
                        synchronized (RetryUploader.this) {
                            timer.cancel();
                            running = false;
                            timer=null;
                        }

                    }
                }
            }, 10 * 1000, 10 * 1000);
        }

    }

    /**
     * Only the context from the first call is kept; later contexts are ignored.
     */
    public static RetryUploader getInstance(Context context) {
        if (instance == null) {
            synchronized (RetryUploader.class) {
                if (instance == null) {
                    instance = new RetryUploader(context);
                }
            }
        }
        return instance;
    }

    /**
     * Each call schedules another task on the same timer, so call it only when polling is stopped.
     * It holds the same lock as the tick that cancels and drops the timer.
     */
    public synchronized void start() {
        if (timer==null){
            timer = new Timer();
        }
        running = true;
        scheduleUpload();
    }
}
