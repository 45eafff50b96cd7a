/*
 * Debug aids. init lowers the log level to Debug and turns assertions on; assertion logs a failure
 * and may show it as a Toast. connect opens a TCP socket on a single worker, and send queues each
 * log line to that same worker, so lines keep their order.
 */
package com.bradero.crosspromotion.implementation.utils;

import android.app.Activity;
import android.widget.Toast;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Debugging aids: assertions that log instead of throwing, and a remote monitor that receives the
 * log over TCP.
 */
public class Debug {
    /** Connects and writes to the monitor in order, off the main thread. */
    private static final ExecutorService monitorThread = Executors.newSingleThreadExecutor();

    /**
     * Written by the worker after connecting, and read by send on any thread.
     */
    private static volatile PrintWriter monitor;
    private static boolean assertionEnabled;
    private static Activity toastActivity;

    /** Debug log level and assertions on; a failed assertion is also shown as a Toast on activity. */
    public static void init(Activity activity) {
        Log.setLogLevel(Log.LogLevel.Debug);
        setAssertionEnabled(true);
        toastActivity = activity;
    }

    public static void connect(final String host, final int port) {
        monitorThread.execute(() -> {
            try {
                // Auto-flush sends each println at once; the socket connects on the worker because
                // connecting can block.
                monitor = new PrintWriter(new Socket(host, port).getOutputStream(), true);
                Log.i("Remote monitor connected to " + host + ":" + port);
            } catch (IOException e) {
                Log.e("Unable to connect remote monitor " + host + ":" + port + ": " + e);
            }
        });
    }

    static void send(final String line) {
        // Lines logged before a connection is up are dropped. The connected message itself goes
        // out, because monitor is set before that message is logged.
        if (monitor != null)
            monitorThread.execute(() -> monitor.println(line));
    }

    public static void setAssertionEnabled(boolean enabled) {
        assertionEnabled = enabled;
    }

    public static void assertion(boolean condition) {
        if (assertionEnabled && !condition) {
            // Element 1 of the trace is the caller of assertion, so the message names the failing
            // call's class, method, file and line.
            final String message = "Assertion failed at " + new Throwable().getStackTrace()[1];
            Log.e(message);
            final Activity activity = toastActivity;
            if (activity != null)
                activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
        }
    }
}
