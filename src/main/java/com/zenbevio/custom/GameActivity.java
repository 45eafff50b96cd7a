/*
 * Hosts the same Unity-to-cross-promotion bridge inside a game activity that extends a different
 * Unity base activity. Static entry points forward to the live instance. A resume/pause counter
 * lets late initialization replay a missed resume. Ad events go back to a Unity object as message
 * strings. In addition, the first constructed activity is exposed through a public static field,
 * and debug mode goes through Debug.init.
 */
package com.zenbevio.custom;

import android.app.Activity;
import android.os.Bundle;

import com.bradero.crosspromotion.CrossPromotion;
import com.bradero.crosspromotion.Global;
import com.bradero.crosspromotion.implementation.CrossPromotionImpl;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdViewListener;
import com.bradero.crosspromotion.implementation.utils.Debug;
import com.bradero.crosspromotion.unity.UnityScriptMessenger;
import com.prime31.UnityPlayerNativeActivity;

import java.util.HashMap;
import java.util.Map;

public class GameActivity extends UnityPlayerNativeActivity implements InterstitialAdViewListener {

	public static GameActivity instance;
    /**
     * Only the first GameActivity constructed is stored here; later instances leave it unchanged,
     * unlike instance, which each onCreate overwrites.
     */
    public static Activity currentActivity;
    
    public GameActivity() {
    	if (currentActivity == null) {
    		currentActivity = this;
    	}
    }
    
	@Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        instance = this;
        // The counter is reset per activity so the resume balance starts fresh.
        suspendResumeCounter = 0;
    }
	
	@Override
    public void onResume() {
        super.onResume();
        suspendResumeCounter++;
        if (CrossPromotion.isInitialized()) {
            // Skipped before initialization; initializeCrossPromotion0 replays a resume missed
            // this way.
            CrossPromotion.instance().onResume();
        }
    }
	
	@Override
    public void onPause() {
        super.onPause();
        suspendResumeCounter--;
        if (CrossPromotion.isInitialized()) {
            CrossPromotion.instance().onPause();
        }
    }
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, the static entry points log an error instead of forwarding; currentActivity
        // is not cleared.
        instance = null;
    }
	

    private static final String TAG = "CrossPromotion";
    
    /**
     * Integer codes returned by presentInterstitial: Presented is 0, NotPresented is 1, anything
     * else is 2.
     */
    private static final int PRESENT_RESULT_PRESENTED      = 0;
    private static final int PRESENT_RESULT_NOT_PRESENTED  = 1;
    private static final int PRESENT_RESULT_FAILED         = 2;
    
    private static final String UNITY_SCRIPT_TARGET_METHOD_NAME = "dispatchNativeMessage";
    
    private static final String SCRIPT_MESSAGE_RECEIVED   = "gpn.received";
    private static final String SCRIPT_MESSAGE_FAILED     = "gpn.failed";
    private static final String SCRIPT_MESSAGE_OPENED     = "gpn.opened";
    private static final String SCRIPT_MESSAGE_CLOSED     = "gpn.closed";
    
    /**
     * Keys of the wrapper parameters; the name is always "unity" and the version comes from
     * initializeCrossPromotion.
     */
    private static final String INIT_PARAM_WRAPPER = "wrapper[name]";
    private static final String INIT_PARAM_WRAPPER_VERSION = "wrapper[version]";
    
    private UnityScriptMessenger scriptMessenger;
    private Map initParams;
    private String version;
    /**
     * Resumes minus pauses; above zero means resumed, and initialization reads it to replay a
     * resume it missed.
     */
    private int suspendResumeCounter;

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
     * argString holds "key=value" pairs joined by "&"; with no live instance the result is 2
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
	
    public static void setBaseURL(String baseURL){
        // The server URL override applies even without an instance; only the Global base URL needs
        // the activity.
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
		return "2.0.0";
	}
    
    // Object method implementations
    
    private void initializeCrossPromotion0(String version, String targetName, String appId, boolean debugMode) {
        // Must be set before createInterstitialAdParams first runs, since that map is cached with
        // the version present then.
        this.version = version;
        
        if (debugMode) {
            // Debug mode is switched on through Debug.init with this activity.
            Debug.init(this);
        }
        
        // Created before the library starts; a callback that came earlier would meet a null
        // messenger, which sendScriptMessage catches and logs.
        scriptMessenger = new UnityScriptMessenger(targetName, UNITY_SCRIPT_TARGET_METHOD_NAME);
        
        CrossPromotion.initialize(this, appId);
        
        // Example: onResume then initialization leaves the counter at 1, so the library receives
        // the resume it missed.
        if(suspendResumeCounter > 0)
        	CrossPromotion.instance().onResume();
    }

    private void startRequestingInterstitials0() {
    	// This activity becomes the listener for ad events; instance() is called unchecked, so
    	// initialization must come first.
    	CrossPromotion.instance().startRequestingInterstitials(this);
    }

    private void stopRequestingInterstitials0() {
    	CrossPromotion.instance().stopRequestingInterstitials();
    }

    private void destroyCrossPromotion0() {
    	CrossPromotion.destroy();
    }
    
    private int presentInterstitial0(String argString) {
        // Null when argString is null; present receives the map as is.
        final Map params = createMap(argString);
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
     * Example: "a=1&b=2" yields {a="1", b="2"}; pieces without exactly one "=" are skipped and
     * asserted against in debug mode. The last value wins for a repeated key.
     */
    private Map createMap(String args) {
    	if(args != null) {
			Map map = new HashMap();
			
			for(String keyValue : args.split("&")) {
				String[] vals = keyValue.split("=");
				Debug.assertion(vals.length == 2);
				
				if(vals.length == 2) {
					String key = vals[0];
					Object val = vals[1];
					
					map.put(key, val);
				}
			}
			
			return map;
    	} else {
    		return null;
    	}
    }
    
    private int result2Int(InterstitialAdView.InterstitialResult presentResult) {
    	int result;
    	// Only Presented and NotPresented get their own codes; every other result becomes failed.
    	switch (presentResult) {
    		case Presented:
    			result = PRESENT_RESULT_PRESENTED;
        		break;
    		case NotPresented:
        		result = PRESENT_RESULT_NOT_PRESENTED;
        		break;
        	default:
            	result = PRESENT_RESULT_FAILED;
        }
    	
    	return result;
    }
    
    /**
     * Send exceptions are logged so they do not escape the listener callbacks.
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
        // The error code and message stay on the native side; Unity sees only the event name.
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
     * No message is sent for this event.
     */
    @Override
    public void onInterstitialAdLeaveApplication(InterstitialAdView adView) {
    }
    
    @Override
    public Map createInterstitialAdParams() {
        // Created once; later calls return the same cached map without rereading version.
        if (initParams == null) {
            initParams = new HashMap();
            initParams.put(INIT_PARAM_WRAPPER, "unity");
            initParams.put(INIT_PARAM_WRAPPER_VERSION, version);
        }
        return initParams;
    }

}
