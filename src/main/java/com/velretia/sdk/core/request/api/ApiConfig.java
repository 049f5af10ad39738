/*
 * Keeps the server settings as static state. setServer stores the environment number and the base
 * URL, and the URL getters add /event or /log to that base.
 */
package com.velretia.sdk.core.request.api;

/**
 * The server's base address is set by the app; none is built in.
 */
public class ApiConfig {
    private static int environment = 0;
    private static String baseUrl;

    public static void setServer(int environment, String baseUrl) {
        ApiConfig.environment = environment;
        ApiConfig.baseUrl = baseUrl;
    }

    public static int getEnvironment() {
        return environment;
    }

    public static String getEventUrl() {
        // Before setServer is called, the base is null and the result is the text null/event.
        return baseUrl + "/event";
    }

    public static String getLogUrl() {
        return baseUrl + "/log";
    }
}
