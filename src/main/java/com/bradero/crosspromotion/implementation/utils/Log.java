/*
 * Filters messages by a process-wide level and writes those that pass to Android's log under one
 * tag and to Debug's remote monitor.
 */
package com.bradero.crosspromotion.implementation.utils;

/**
 * The SDK's log: lines at or above the log level go to android.util.Log and to the remote monitor
 * when one is connected.
 */
public class Log {
    public enum LogLevel {
        Debug, Info, Warning, Error
    }

    private static final String TAG = "CrossPromotion";

    /**
     * Debug and Info are dropped until the level is lowered.
     */
    private static LogLevel logLevel = LogLevel.Warning;

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void d(String message) {
        log(LogLevel.Debug, message);
    }

    public static void i(String message) {
        log(LogLevel.Info, message);
    }

    public static void e(String message) {
        log(LogLevel.Error, message);
    }

    private static void log(LogLevel level, String message) {
        // The check compares declaration order: at Warning, Error passes (3 ≥ 2) and Debug fails
        // (0 < 2). The priority below adds the ordinal to DEBUG, which is 3, giving 3 to 6, so
        // LogLevel must keep its declared order.
        if (level.compareTo(logLevel) >= 0) {
            // Debug to Error map onto android.util.Log.DEBUG to ERROR.
            android.util.Log.println(android.util.Log.DEBUG + level.ordinal(), TAG, message);
            // Monitor lines carry the level name, as in "Debug: GET <url>".
            Debug.send(level + ": " + message);
        }
    }
}
