/*
 * An immutable pair of a request id and a data string, set once in the constructor and only read
 * afterwards.
 */
package com.velretia.sdk.core.request.api;

public class ApiResponse {
    private final String requestId;
    private final String data;

    public ApiResponse(String requestId, String data) {
        this.requestId = requestId;
        this.data = data;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getData() {
        return data;
    }
}
