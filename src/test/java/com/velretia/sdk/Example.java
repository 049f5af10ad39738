/*
 * Plays a short app session against a local EventServer under Robolectric. It points ApiConfig at
 * the server, starts the SDK with the token the server expects, and shows a LoadingDialog. It then
 * tracks a launch and a login that carries user and server ids, hides the dialog, waits for
 * journal uploads and prints everything the server recorded. Each track call blocks until its
 * callback answers.
 */
package com.velretia.sdk;

import android.app.Activity;

import com.velretia.sdk.core.request.api.ApiConfig;
import com.velretia.sdk.core.request.api.ApiResponse;
import com.velretia.sdk.request.EventTracker;
import com.velretia.sdk.request.RequestManager;
import com.velretia.sdk.server.EventServer;
import com.weldeno.ui.widget.LoadingDialog;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays an app that uses the SDK against the event server stand-in. Not part of the test run:
 * mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        EventServer server = new EventServer("example-token");
        // Environment 0 and the server's own URL; this has to be set before any tracking, because
        // the URL getters read the base when a request is built.
        ApiConfig.setServer(0, server.getUrl());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The token is the same one the server was built with, so the server accepts the events.
        HIOSDK.getInstance().init(activity, "example-app", "example-token");

        LoadingDialog.show(activity);
        track(activity, "APP_LAUNCH", null);
        HashMap<String, Object> login = new HashMap<>();
        login.put("user_id", "user-42");
        login.put("server_id", "s1");
        track(activity, "USER_LOGIN", login);
        LoadingDialog.hideLoading();

        System.out.println("waiting for the journal's upload ticks ...");
        // Polls until at least two journal entries have reached the server or 250 rounds of 100
        // ms, about 25 seconds, have passed. The loop ends either way without failing.
        for (int i = 0; i < 250 && server.logs.size() < 2; i++) {
            Thread.sleep(100);
        }
        System.out.println("the server received " + server.events.size() + " events:");
        for (JSONObject event : server.events) {
            System.out.println("  " + event.getString("event_type") + " user_id=" + event.optString("user_id")
                    + " server_id=" + event.optString("server_id") + " ssid=" + event.getString("ssid")
                    + " oaid=" + event.getString("oaid") + " net=" + event.getString("net"));
        }
        System.out.println("and " + server.logs.size() + " journal entries:");
        for (JSONObject entry : server.logs) {
            // Each entry's msg is itself a JSON string, so it is parsed again to list its keys and
            // read its response.
            JSONObject msg = new JSONObject(entry.getString("msg"));
            System.out.println("  " + entry.getString("sign") + " code=" + entry.getInt("code") + " cost="
                    + entry.getLong("cost") + "ms msg keys=" + msg.names() + " response=" + msg.getString("response"));
        }
        server.stop();
    }

    private static void track(Activity activity, final String eventType, HashMap<String, Object> props)
            throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        new EventTracker(activity).track(activity, eventType, props, new RequestManager.ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                System.out.println(eventType + ": onSuccess requestId=" + response.getRequestId()
                        + " data=" + response.getData());
                done.countDown();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                System.out.println(eventType + ": onFailure " + errorCode + " " + message);
                done.countDown();
            }
        });
        // The result of the wait is ignored, so a missing answer only delays the run by 20 seconds
        // and the run then goes on.
        done.await(20, TimeUnit.SECONDS);
    }
}
