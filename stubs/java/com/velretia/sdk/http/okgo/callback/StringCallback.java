/*
 * Stand-in for OkGo's string callback (see OkGo).
 */
package com.velretia.sdk.http.okgo.callback;

import com.velretia.sdk.http.okgo.model.Response;

public abstract class StringCallback {

    public abstract void onSuccess(Response<String> response);

    public void onError(Response<String> response) {
    }
}
