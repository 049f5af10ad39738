/*
 * Polls LogCache in the background and uploads cached logs one at a time. A singleton owns a Timer
 * whose task runs every 10 seconds, parses the cached array and, when a network is connected,
 * posts the first entry through RequestManager. The task cancels and drops its own Timer once the
 * cache is empty. start() then builds a new Timer, and running tracks whether polling is on.
 */
package com.velretia.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.bun.miitmdid.core.JLibrary;

import com.velretia.sdk.request.RequestManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSender {
    private static volatile EventSender instance;
    private Context context;


    private JSONObject currentLog;

    private JSONArray events;

    private Timer timer = new Timer();
    boolean running=false;

    private EventSender(Context context) {
        this.context = context;
    }

    /**
     * The task runs at once and then every 10 seconds; with a null context nothing is scheduled.
     */
    private  void scheduleSend() {
        if (context!=null){
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    String appEventsLog = LogCache.getInstance(context).readLogs();
                    if (appEventsLog!=null&&!TextUtils.isEmpty(appEventsLog)) {
                        try {
                            // Only the first entry is posted on each tick, and this task never
                            // removes it from the cache.
                            events = new JSONArray(appEventsLog);

                            if (events.length()==0) {
                                timer.cancel();
                                running = false;
                                timer=null;
                                return;
                            }

                            if (NetworkUtil.isNetworkConnected(JLibrary.context)) {
                                currentLog = (JSONObject) events.get(0);

                                RequestManager.getInstance(context).postLog(currentLog);
                            }

                        } catch (JSONException e) {
                            // A malformed cache skips only this tick; the timer keeps running and
                            // reads again 10 seconds later.
                            e.printStackTrace();
                        }
                    }
                    else{
                        // A null or empty cache ends polling and drops the Timer, so the next
                        // start() must create a new one.
                        timer.cancel();
                        running = false;
                        timer=null;

                    }

                }
            }, 0, 10*1000);
        }

    }



    void start() {
        if (timer==null)
        {
            timer = new Timer();
        }
        running = true;
        scheduleSend();
    }


    public static EventSender getInstance(Context context) {
        if (instance == null) {
            synchronized (EventSender.class) {
                if (instance == null) {
                    instance = new EventSender(context);

                }
            }
        }
        return instance;
    }
    void stop() {
        if(timer!=null){
            timer.cancel();
            timer=null;
            running =false;
        }
    }
}
