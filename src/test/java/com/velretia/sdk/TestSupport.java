/*
 * Shared helpers for the Robolectric tests. startSdk builds an EventServer that accepts TOKEN,
 * points ApiConfig at it with the given environment and initialises HIOSDK with APP_ID and TOKEN.
 * await polls a condition until a deadline, and Answer captures the callback of a track call.
 */
package com.velretia.sdk;

import static org.junit.Assert.fail;

import com.velretia.sdk.core.request.api.ApiConfig;
import com.velretia.sdk.core.request.api.ApiResponse;
import com.velretia.sdk.request.RequestManager;
import com.velretia.sdk.server.EventServer;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK against the event server stand-in, as an app would, and waits for its threads.
 */
public class TestSupport {
    public static final String APP_ID = "app-1";
    public static final String TOKEN = "token-1";

    /**
     * The caller must stop the returned server; the environment number goes straight to
     * ApiConfig.setServer.
     */
    public static EventServer startSdk(int environment) throws Exception {
        EventServer server = new EventServer(TOKEN);
        ApiConfig.setServer(environment, server.getUrl());
        HIOSDK.getInstance().init(RuntimeEnvironment.getApplication(), APP_ID, TOKEN);
        return server;
    }

    /**
     * Checks the condition every 50 ms and fails once the deadline has passed. The condition is
     * checked first, so one that is already true returns without sleeping.
     */
    public static void await(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Records the one answer a track call gives.
     */
    public static class Answer implements RequestManager.ResponseCallback {
        /**
         * Counts down on either callback, so await returns after the first answer; a later answer
         * would still overwrite the fields.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        public ApiResponse response;
        public int errorCode;
        public String message;

        @Override
        public void onSuccess(ApiResponse response) {
            this.response = response;
            done.countDown();
        }

        @Override
        public void onFailure(int errorCode, String message) {
            this.errorCode = errorCode;
            this.message = message;
            done.countDown();
        }

        public Answer await() throws InterruptedException {
            if (!done.await(20, TimeUnit.SECONDS)) {
                fail("no answer");
            }
            return this;
        }
    }
}
