/*
 * Stand-in for the OkGo HTTP library, which no registry serves: only the members RequestManager
 * calls, handing each request on to okhttp3.
 */
package com.velretia.sdk.http.okgo;

import android.app.Application;

import com.velretia.sdk.http.okgo.request.PostRequest;

import okhttp3.OkHttpClient;

public class OkGo {
    private static final OkGo instance = new OkGo();

    private OkHttpClient client;
    private int retryCount;

    public static OkGo getInstance() {
        return instance;
    }

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }

    /**
     * The application is ignored in this stub, whereas OkGo keeps it as its context.
     */
    public OkGo init(Application application) {
        return this;
    }

    public OkGo setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public OkGo setOkHttpClient(OkHttpClient client) {
        this.client = client;
        return this;
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
