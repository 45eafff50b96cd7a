/*
 * Launches the activity named by the activity property, then drives a whole ad cycle by name:
 * optional remote monitor, base URL, initialize, start, a wait for the first Unity message,
 * present, a Close tap, stop, destroy and the version query. It prints each call with its result.
 */
package com.bradero.crosspromotion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Unity's part, to try the plug-in by hand (see README): launches the activity and calls its
 * static methods by name, in the order a Unity script does. It is no test: plain mvn test skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private Class<?> activityClass;

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // System properties pick the activity, server, app id, args and debug flag, each with a
        // default; debug defaults to false.
        activityClass = Class.forName(System.getProperty("activity", "com.bradero.crosspromotion.unity.CrossPromotionPluginActivity"));
        Robolectric.buildActivity((Class<? extends Activity>) activityClass).setup();
        String monitor = System.getProperty("monitor");
        // The monitor property is given as host:port.
        if (monitor != null)
            call("connectRemoteMonitor", monitor.split(":")[0], Integer.parseInt(monitor.split(":")[1]));
        call("setBaseURL", System.getProperty("server", "http://localhost:8000"));
        call("initializeCrossPromotion", "1.0", "CrossPromotion", System.getProperty("appId", "example"), Boolean.getBoolean("debug"));
        call("startRequestingInterstitials");
        // Waits up to about 5 s for any Unity message, whether received or failed.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("Unity").isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        call("presentInterstitial", System.getProperty("args", "placement=menu"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog means nothing was shown, so there is no Close button to tap.
        if (dialog != null) {
            ArrayList<View> buttons = new ArrayList<>();
            dialog.getWindow().getDecorView().findViewsWithText(buttons, "Close", View.FIND_VIEWS_WITH_TEXT);
            System.out.println("The player taps Close");
            buttons.get(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        call("stopRequestingInterstitials");
        call("destroyCrossPromotion");
        call("getSDKVersion");
        // Lets the impression request and the monitor's lines go out before the JVM ends.
        Thread.sleep(1000);
    }

    /**
     * Unlike the test's call, this invokes every method with the name and prints each result; a
     * name with no match prints nothing.
     */
    private void call(String name, Object... args) throws Exception {
        for (Method method : activityClass.getMethods())
            if (method.getName().equals(name))
                System.out.println(name + Arrays.toString(args) + " returns " + method.invoke(null, args));
    }
}
