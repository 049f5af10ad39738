/*
 * Gets the OAID through MdidSdkHelper. fetchDeviceId registers a new listener on HIOSDK, starts
 * the MSA SDK with it, and returns whatever OnSupport has stored by then.
 */
package com.velretia.sdk.core.device;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.velretia.sdk.HIOSDK;

/**
 * Asks the MSA SDK for the OAID.
 */
public class DeviceIdentifier implements IIdentifierListener {
    private boolean support;
    private String oaid;

    /**
     * Returns null when the MSA SDK gives no OAID before it returns.
     */
    public static String fetchDeviceId(Context context) {
        DeviceIdentifier identifier = new DeviceIdentifier();
        // Registered before InitSdk, so the support flag can still be read later if the callback
        // comes after this method returns.
        HIOSDK.getInstance().oaidSupport = identifier;
        MdidSdkHelper.InitSdk(context, true, identifier);
        return identifier.oaid;
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier supplier) {
        support = isSupport;
        // A null supplier leaves oaid unchanged, which is null on a new instance, but support
        // still records the flag.
        if (supplier != null) {
            oaid = supplier.getOAID();
        }
    }

    public boolean isSupport() {
        return support;
    }
}
