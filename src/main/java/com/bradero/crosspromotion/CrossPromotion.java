/*
 * Keeps one SDK object behind static calls: initialize records the app id in Global, then creates
 * a CrossPromotionImpl, and instance() returns that object, which is null before initialize and
 * after destroy. The host forwards its activity's resume and pause to onResume and onPause, and
 * these decide when requests go out.
 */
package com.bradero.crosspromotion;

import android.app.Activity;

import com.bradero.crosspromotion.implementation.CrossPromotionImpl;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdViewListener;

import java.util.Map;

/**
 * Entry point of the SDK: one instance at a time, created by initialize and dropped by destroy.
 */
public abstract class CrossPromotion {
    private static CrossPromotion instance;

    public static void initialize(Activity activity, String appId) {
        Global.setAppId(appId);
        instance = new CrossPromotionImpl();
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static CrossPromotion instance() {
        return instance;
    }

    public static void destroy() {
        // Stopping first cancels the ad view's answer in flight, so nothing reaches the listener
        // after destroy.
        if (instance != null)
            instance.stopRequestingInterstitials();
        instance = null;
    }

    public abstract void onResume();

    public abstract void onPause();

    public abstract void startRequestingInterstitials(InterstitialAdViewListener listener);

    public abstract void stopRequestingInterstitials();

    public abstract InterstitialAdView.InterstitialResult present(Activity activity, Map<String, Object> params);
}
