/*
 * Bridges a Unity game to the cross-promotion library. Static entry points forward to the one live
 * activity held in a static field, and they log an error when no activity exists. The activity
 * counts resumes against pauses, so that a late initialization can still pass the resumed state on
 * to the library. presentInterstitial turns a query-style string into a parameter map and returns
 * an integer code. As the interstitial listener, the activity relays ad events to a named Unity
 * object as short strings, and it supplies wrapper name and version parameters when the library
 * asks for them.
 */
package com.bradero.crosspromotion.unity;

import android.os.Bundle;

import com.bradero.crosspromotion.CrossPromotion;
import com.bradero.crosspromotion.Global;
import com.bradero.crosspromotion.implementation.CrossPromotionImpl;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdViewListener;
import com.bradero.crosspromotion.implementation.utils.Debug;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

public class CrossPromotionPluginActivity extends UnityPlayerActivity implements InterstitialAdViewListener{
    /**
     * Codes returned by presentInterstitial: result2Int maps Presented to 0, NotPresented to 1 and
     * every other result to 2.
     */
    private static final int PRESENT_RESULT_PRESENTED = 0;
    private static final int PRESENT_RESULT_NOT_PRESENTED = 1;
    private static final int PRESENT_RESULT_FAILED = 2;

    private static final String TAG = "CrossPromotion";

    /**
     * Method invoked on the Unity object named at initialization; each forwarded listener event
     * passes one of the message strings below to it.
     */
    private static final String UNITY_SCRIPT_TARGET_METHOD_NAME = "dispatchNativeMessage";

    private static final String SCRIPT_MESSAGE_RECEIVED = "gpn.received";
    private static final String SCRIPT_MESSAGE_FAILED = "gpn.failed";
    private static final String SCRIPT_MESSAGE_OPENED = "gpn.opened";
    private static final String SCRIPT_MESSAGE_CLOSED = "gpn.closed";

    /**
     * Keys of the map built by createInterstitialAdParams; the name is always "unity" and the
     * version is whatever initializeCrossPromotion received.
     */
    private static final String INIT_PARAM_WRAPPER = "wrapper[name]";
    private static final String INIT_PARAM_WRAPPER_VERSION = "wrapper[version]";

    /**
     * Set in onCreate and cleared in onDestroy; the static entry points that need an activity
     * check it and log instead of forwarding when it is null.
     */
    private static CrossPromotionPluginActivity instance;

    private UnityScriptMessenger scriptMessenger;
    private Map<String, Object> initParams;
    private String version;
    /**
     * Goes up on each onResume and down on each onPause, so a value above zero means the activity
     * is resumed; initialization reads it because the library may start after onResume has already
     * run.
     */
    private int suspendResumeCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        suspendResumeCounter = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        suspendResumeCounter++;
        // Skipped before initialization; initializeCrossPromotion0 makes up for a resume missed
        // this way.
        if (CrossPromotion.isInitialized())
            CrossPromotion.instance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        suspendResumeCounter--;
        if (CrossPromotion.isInitialized())
            CrossPromotion.instance().onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    /**
     * targetName names the Unity object that receives event messages; version is kept for the
     * wrapper parameters.
     */
    public static void initializeCrossPromotion(String version, String targetName, String appId, boolean debugMode) {
        if (instance == null) {
            android.util.Log.e(TAG, "Unable to initialize CrossPromotion: no plugin activity found");
        } else {
            instance.initializeCrossPromotion0(version, targetName, appId, debugMode);
        }
    }

    public static void startRequestingInterstitials() {
        if (instance == null) {
            android.util.Log.e(TAG, "Unable to request interstitial: no plugin activity found");
        } else {
            instance.startRequestingInterstitials0();
        }
    }

    /**
     * argString holds "key=value" pairs joined by "&"; without an activity the result is 2
     * (failed).
     */
    public static int presentInterstitial(String argString) {
        int result = PRESENT_RESULT_FAILED;
        if (instance == null) {
            android.util.Log.e(TAG, "Unable to present interstitial: no plugin activity found");
        } else {
            result = instance.presentInterstitial0(argString);
        }
        return result;
    }

    public static void stopRequestingInterstitials() {
        if (instance == null) {
            android.util.Log.e(TAG, "Unable to cancel interstitial request: no plugin activity found");
        } else {
            instance.stopRequestingInterstitials0();
        }
    }

    public static void destroyCrossPromotion() {
        if (instance == null) {
            android.util.Log.e(TAG, "Unable to destory CrossPromotion: no plugin activity found");
        } else {
            instance.destroyCrossPromotion0();
        }
    }

    public static void setAppId(String appId) {
        if (instance == null) {
            android.util.Log.e(TAG, "Unable to set app id: no plugin activity found");
        } else {
            instance.setAppId0(appId);
        }
    }

    public static void setBaseURL(String baseURL) {
        // The server URL override is applied before the activity check, so it takes effect even
        // with no activity; only the Global update needs one.
        CrossPromotionImpl.setOverridenServerURL(baseURL);
        if (instance == null) {
            android.util.Log.e(TAG, "Unable to set base url: no plugin activity found");
        } else {
            instance.setBaseURL0(baseURL);
        }
    }

    public static void connectRemoteMonitor(String host, int port) {
        Debug.connect(host, port);
    }

    public static String getSDKVersion() {
        return "1.1.0";
    }

    // Object method implementations

    private void initializeCrossPromotion0(String version, String targetName, String appId, boolean debugMode) {
        // Must be set before createInterstitialAdParams first runs, because that method caches its
        // map with the version present at that moment.
        this.version = version;

        // Raises the log level to Debug and turns on assertions, which makes createMap's
        // pair-count check active.
        if (debugMode) {
            com.bradero.crosspromotion.implementation.utils.Log.setLogLevel(com.bradero.crosspromotion.implementation.utils.Log.LogLevel.Debug);
            Debug.setAssertionEnabled(true);
        }

        // A callback arriving before this line meets a null messenger, and sendScriptMessage
        // catches and logs the resulting exception.
        scriptMessenger = new UnityScriptMessenger(targetName, UNITY_SCRIPT_TARGET_METHOD_NAME);

        CrossPromotion.initialize(this, appId);

        // Replays a resume that happened before initialization: onResume followed by
        // initialization leaves the counter at 1, so the library gets one onResume call.
        if (suspendResumeCounter > 0)
            CrossPromotion.instance().onResume();
    }

    private void startRequestingInterstitials0() {
        // Registers this activity as listener so ad events come back through the methods below;
        // instance() is called unchecked, so initialization must come first.
        CrossPromotion.instance().startRequestingInterstitials(this);
    }

    private void stopRequestingInterstitials0() {
        CrossPromotion.instance().stopRequestingInterstitials();
    }

    private void destroyCrossPromotion0() {
        CrossPromotion.destroy();
    }

    private int presentInterstitial0(String argString) {
        // A null argString gives a null map, which is passed to present as is.
        Map<String, Object> params = createMap(argString);
        InterstitialAdView.InterstitialResult presentResult = CrossPromotion.instance().present(this, params);
        return result2Int(presentResult);
    }

    private void setAppId0(String appId) {
        Global.setAppId(appId);
    }

    private void setBaseURL0(String baseURL) {
        Global.setBaseURL(baseURL);
    }

    /**
     * Example: "a=1&b=2" gives {a="1", b="2"}, while a piece like "flag" or "x=1=2" is dropped,
     * and asserted against in debug mode. With a repeated key the last value wins, and values stay
     * strings.
     */
    private Map<String, Object> createMap(String args) {
        Map<String, Object> map = null;
        if (args != null) {
            map = new HashMap<String, Object>();
            for (String keyValue : args.split("&")) {
                String[] vals = keyValue.split("=");
                Debug.assertion(vals.length == 2);
                if (vals.length == 2) {
                    String key = vals[0];
                    Object val = vals[1];
                    map.put(key, val);
                }
            }
        }
        return map;
    }

    private int result2Int(InterstitialAdView.InterstitialResult presentResult) {
        int result;
        switch (presentResult) {
            case Presented:
                result = PRESENT_RESULT_PRESENTED;
                break;
            case NotPresented:
                result = PRESENT_RESULT_NOT_PRESENTED;
                break;
            default:
                result = PRESENT_RESULT_FAILED;
                break;
        }
        return result;
    }

    /**
     * Exceptions from sending are logged here, so they do not propagate out of the listener
     * callbacks.
     */
    private void sendScriptMessage(String message) {
        try {
            scriptMessenger.sendMessage(message);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Unable to send script message '" + message + "': " + e.getMessage());
        }
    }

    // InterstitialAdViewListener methods

    @Override
    public void onInterstitialAdReceive(InterstitialAdView adView) {
        sendScriptMessage(SCRIPT_MESSAGE_RECEIVED);
    }

    @Override
    public void onInterstitialAdFail(InterstitialAdView adView, int errorCode, String errorMessage) {
        // Only the event name reaches Unity; the error code and message are not forwarded.
        sendScriptMessage(SCRIPT_MESSAGE_FAILED);
    }

    @Override
    public void onInterstitialAdOpen(InterstitialAdView adView) {
        sendScriptMessage(SCRIPT_MESSAGE_OPENED);
    }

    @Override
    public void onInterstitialAdClose(InterstitialAdView adView) {
        sendScriptMessage(SCRIPT_MESSAGE_CLOSED);
    }

    /**
     * This event is not forwarded to Unity.
     */
    @Override
    public void onInterstitialAdLeaveApplication(InterstitialAdView adView) {
    }

    @Override
    public Map<String, Object> createInterstitialAdParams() {
        // Built once and cached, so every later call returns the same map even if a second
        // initialization changed version.
        if (initParams == null) {
            initParams = new HashMap<String, Object>();
            initParams.put(INIT_PARAM_WRAPPER, "unity");
            initParams.put(INIT_PARAM_WRAPPER_VERSION, version);
        }
        return initParams;
    }
}
