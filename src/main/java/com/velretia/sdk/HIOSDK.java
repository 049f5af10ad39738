/*
 * Holds the one process-wide SDK object. getInstance creates it on first use, and init copies the
 * app id and token into the shared SdkSession config before it starts JLibrary with the context.
 */
package com.velretia.sdk;

import android.content.Context;

import com.bun.miitmdid.core.JLibrary;
import com.velretia.sdk.core.device.DeviceIdentifier;
import com.velretia.sdk.core.session.SdkSession;

/**
 * SDK入口
 */
public class HIOSDK {
    private static HIOSDK instance;

    /**
     * The DeviceIdentifier that last answered, read by DeviceInfo.isOaidSupported.
     */
    public DeviceIdentifier oaidSupport;

    /**
     * Synchronized so that two threads calling this for the first time cannot create two
     * instances.
     */
    public static synchronized HIOSDK getInstance() {
        if (instance == null) {
            instance = new HIOSDK();
        }
        return instance;
    }

    public void init(Context context, String appId, String token) {
        SdkSession.getInstance().config.appId = appId;
        SdkSession.getInstance().config.token = token;
        JLibrary.InitEntry(context);
    }
}
