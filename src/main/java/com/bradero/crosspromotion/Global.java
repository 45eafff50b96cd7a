/*
 * Two static settings, both null until set and read each time they are used: the app id goes into
 * every request URL, and the base URL goes to the WebView with each ad's HTML.
 */
package com.bradero.crosspromotion;

/**
 * Settings shared by the whole SDK: the app id sent with every request, and the base URL against
 * which an ad's HTML is loaded.
 */
public class Global {
    private static String appId;
    private static String baseURL;

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String appId) {
        Global.appId = appId;
    }

    public static String getBaseURL() {
        return baseURL;
    }

    public static void setBaseURL(String baseURL) {
        Global.baseURL = baseURL;
    }
}
