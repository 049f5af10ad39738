/*
 * Builds the payload for one SDK event and sends it through RequestManager. track fills the
 * caller's property map, or a new one when null, with device, app and session fields. It then
 * writes a masked summary of a few of them to LogCache, under an eventId built from the call time
 * and event type. Finally it hands the map to dispatch, which posts it to the event URL and relays
 * the outcome to the caller's callback.
 */
package com.velretia.sdk.request;

import android.content.Context;

import com.velretia.sdk.common.modle.AppPrefs;
import com.velretia.sdk.core.session.SdkSession;
import com.velretia.sdk.core.request.api.ApiConfig;
import com.velretia.sdk.core.request.api.ApiResponse;
import com.velretia.sdk.util.DeviceInfo;
import com.velretia.sdk.util.LogCache;

import java.util.HashMap;

/**
 * 用于处理sdk上报事件
 */

public class EventTracker {

    /**
     * Context kept from construction and used only to get the RequestManager singleton in
     * dispatch; track reads device data from its own context parameter instead.
     */
    private Context context;

    public EventTracker(Context context) {
        this.context = context;
    }

    /**
     * The caller's map is changed in place, so any event_type, imei or other key it already holds
     * is overwritten. callback must not be null, since dispatch calls it on either outcome without
     * a check.
     */
    public void track(Context context, final String eventType, HashMap<String, Object> eventProperty, final RequestManager.ResponseCallback callback) {
        if (eventProperty == null) {
            eventProperty = new HashMap<>();
        }
        //用于记录请求参数
        StringBuilder requestParams = new StringBuilder();
        // requestParams is only a log summary, not the payload: the token is written as *** when
        // set and as null otherwise, so its value never reaches the log.
        requestParams.append("{step_1: appId=").append(SdkSession.getInstance().config.appId).append("},");
        //增加token
        requestParams.append("{step_2: token=").append(SdkSession.getInstance().config.token == null ? "null" : "***").append("},");

        eventProperty.put("event_type",eventType);
        eventProperty.put("", "ANDROID");
        eventProperty.put("ssid",DeviceInfo.getUniqueId(context));

        // imei, oaid and the channel id are each fetched twice, once for the payload and once for
        // the log summary.
        eventProperty.put("imei", DeviceInfo.getImei(context));
        requestParams.append("{step_3: imei=").append(DeviceInfo.getImei(context)).append("},");
        eventProperty.put("oaid", DeviceInfo.getDeviceId(context));
        requestParams.append("{step_4: oaid=").append(DeviceInfo.getDeviceId(context)).append("}");
        eventProperty.put("android_id", DeviceInfo.getAndroidId(context));
        eventProperty.put("channelPackageId", AppPrefs.getChannelPackageId(context));
        requestParams.append("{step_5: package_channel_name=").append(AppPrefs.getChannelPackageId(context)).append("}");
        eventProperty.put("brand", DeviceInfo.getManufacturer());
        eventProperty.put("model", DeviceInfo.getModel());
        eventProperty.put("version", DeviceInfo.getOsVersion());
        eventProperty.put("net", DeviceInfo.getNetworkType(context));
        eventProperty.put("resolution", DeviceInfo.getScreenSize(context));
        eventProperty.put("", "");
        eventProperty.put("idfa", "");
        eventProperty.put("", SdkSession.getInstance().config.appId);
        eventProperty.put("hio_sdk_version", "1.3.2");
        eventProperty.put("client_app_version", DeviceInfo.getAppVersion(context));
        eventProperty.put("client_packet_id", DeviceInfo.getPackageName(context));
        eventProperty.put("", DeviceInfo.getAppRequestTime(context));
        //增加事件开始时间
        final long sdkCallTimeNow = System.currentTimeMillis();
        //生成eventId
        String eventId=DeviceInfo.formatTime(sdkCallTimeNow)+"_"+eventType;
        // The call is logged before the request is sent, so an entry exists even if the post
        // fails; eventId is formatTime(now), an underscore and the event type, so an eventType of
        // open gives <formatted time>_open.
        LogCache.getInstance(context).logApiCall(sdkCallTimeNow,eventId,requestParams.toString(),false);
        //事件上报及结果返回
        dispatch(ApiConfig.getEventUrl(), eventProperty, eventId, callback);

    }

    /**
     * 事件上报
     * @param url
     * @param params
     * @param eventId
     * @param callback
     */
    private void dispatch(String url, HashMap<String, Object> params, final String eventId , final RequestManager.ResponseCallback callback){
        // Wraps the caller's callback so both outcomes are forwarded unchanged; the RequestManager
        // singleton is created here on first use with this.context.
        RequestManager.getInstance(this.context).postEvent(url,params, eventId,new RequestManager.ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
               callback.onSuccess(response);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                callback.onFailure(errorCode,message);
            }
        });
    }
}
