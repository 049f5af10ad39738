/*
 * Turns a JSON response body into an ApiResponse holding the requestId and data strings. A field
 * that is absent or JSON null becomes "", and a body that does not parse yields an ApiResponse
 * with both fields empty.
 */
package com.velretia.sdk.util;

import com.velretia.sdk.core.request.api.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    public static ApiResponse parse(String responseBody){
        String requestId;
        String data;
        try {
            JSONObject jb = new JSONObject(responseBody);
            if (!jb.isNull("requestId"))
                requestId=jb.getString("requestId");
            else
                requestId = "";
            if (!jb.isNull("data"))
                data=jb.getString("data");
            else
                data="";
            return new ApiResponse(requestId,data);

        } catch (JSONException e) {
            e.printStackTrace();
           return new ApiResponse("","");
        }
    }
}
