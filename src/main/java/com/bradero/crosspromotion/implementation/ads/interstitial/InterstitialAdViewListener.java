/*
 * Events from one InterstitialAdView: receive or fail once per load, then open, leave application
 * and close around a shown ad.
 */
package com.bradero.crosspromotion.implementation.ads.interstitial;

import java.util.Map;

/**
 * Receives the events of an interstitial ad, always on the main thread.
 */
public interface InterstitialAdViewListener {
    void onInterstitialAdReceive(InterstitialAdView adView);

    /** errorCode is the HTTP status of the answer, or -1 when the request itself failed. */
    void onInterstitialAdFail(InterstitialAdView adView, int errorCode, String errorMessage);

    void onInterstitialAdOpen(InterstitialAdView adView);

    void onInterstitialAdClose(InterstitialAdView adView);

    /**
     * Followed by onInterstitialAdClose, since leaving dismisses the dialog.
     */
    void onInterstitialAdLeaveApplication(InterstitialAdView adView);

    /** Extra query parameters sent with every interstitial request. */
    Map<String, Object> createInterstitialAdParams();
}
