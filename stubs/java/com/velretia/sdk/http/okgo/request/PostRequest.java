/*
 * Stand-in for OkGo's POST request (see OkGo): sends through okhttp3, retrying a failed
 * connection OkGo.getRetryCount() times. Every HTTP answer goes to onSuccess, a failed connection
 * to onError with code -1 and its exception. Callbacks run on okhttp3's dispatcher thread.
 */
package com.velretia.sdk.http.okgo.request;

import com.velretia.sdk.http.okgo.OkGo;
import com.velretia.sdk.http.okgo.callback.StringCallback;
import com.velretia.sdk.http.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class PostRequest<T> {
    private final Request.Builder builder;

    public PostRequest(String url) {
        builder = new Request.Builder().url(url);
    }

    public PostRequest<T> tag(Object tag) {
        builder.tag(tag);
        return this;
    }

    public PostRequest<T> upJson(JSONObject json) {
        builder.post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), json.toString()));
        return this;
    }

    public PostRequest<T> headers(String name, String value) {
        builder.header(name, value);
        return this;
    }

    public void execute(StringCallback callback) {
        send(builder.build(), callback, OkGo.getInstance().getRetryCount());
    }

    private static void send(final Request request, final StringCallback callback, final int retries) {
        // Callbacks run on okhttp3's dispatcher thread here, whereas OkGo posts them to the main
        // thread.
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (retries > 0) {
                    send(request, callback, retries - 1);
                } else {
                    callback.onError(new Response<String>(-1, "", null, e));
                }
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                String body = response.body().string();
                callback.onSuccess(new Response<>(response.code(), response.message(), body, null));
            }
        });
    }
}
