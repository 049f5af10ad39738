/*
 * One eagerly created session whose mutable Config holds the app id and token that HIOSDK.init
 * writes.
 */
package com.velretia.sdk.core.session;

public class SdkSession {
    private static final SdkSession instance = new SdkSession();

    public final Config config = new Config();

    public static SdkSession getInstance() {
        return instance;
    }

    public static class Config {
        public String appId;
        public String token;
    }
}
