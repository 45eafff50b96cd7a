/*
 * Drives the request cycle. startRequestingInterstitials builds an InterstitialAdView and loads it
 * when the app is resumed, or marks the request pending until onResume. Closing a shown ad clears
 * adView and, while a listener is set, starts the next request, so ads chain one after another.
 * present hands the current view an impression URL that is built the same way as the request URL.
 */
package com.bradero.crosspromotion.implementation;

import android.app.Activity;

import com.bradero.crosspromotion.CrossPromotion;
import com.bradero.crosspromotion.Global;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdViewListener;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Requests interstitials from the cross-promotion server while requesting is on and the app is
 * resumed, and presents the last one received.
 */
public class CrossPromotionImpl extends CrossPromotion {
    private static final String SERVER_URL = "https://crosspromotion.bradero.com/api";

    /**
     * When set, replaces SERVER_URL for both requests and impressions; it is static, so it
     * outlives instances.
     */
    private static String overridenServerURL;

    /**
     * Starts false, so nothing is requested until the first onResume.
     */
    private boolean resumed;
    /** The listener while requesting, null otherwise. */
    private InterstitialAdViewListener listener;
    /** A request that waits for the next resume. */
    private boolean requestPending;
    private InterstitialAdView adView;

    public static void setOverridenServerURL(String serverURL) {
        overridenServerURL = serverURL;
    }

    @Override
    public void onResume() {
        resumed = true;
        if (requestPending)
            requestInterstitial();
    }

    @Override
    public void onPause() {
        // A load already in flight goes on; only later requests wait.
        resumed = false;
    }

    @Override
    public void startRequestingInterstitials(InterstitialAdViewListener listener) {
        this.listener = listener;
        requestInterstitial();
    }

    @Override
    public void stopRequestingInterstitials() {
        listener = null;
        requestPending = false;
        // The view is kept, so an ad already received can still be presented; cancel only drops an
        // answer not yet received.
        if (adView != null)
            adView.cancel();
    }

    @Override
    public InterstitialAdView.InterstitialResult present(Activity activity, Map<String, Object> params) {
        if (adView == null)
            return InterstitialAdView.InterstitialResult.NotPresented;
        return adView.present(activity, createURL("impression", params));
    }

    private void requestInterstitial() {
        // When paused, pending becomes true and no view is made; when resumed, pending clears and
        // a fresh view replaces adView.
        requestPending = !resumed;
        if (resumed) {
            adView = new InterstitialAdView(listener, () -> {
                adView = null;
                if (listener != null)
                    requestInterstitial();
            });
            adView.load(createURL("interstitial", listener.createInterstitialAdParams()));
        }
    }

    /**
     * Example: path interstitial, app id app1 and params {wrapper[name]=unity} give
     * SERVER_URL/interstitial?app_id=app1&wrapper%5Bname%5D=unity. Params follow the map's
     * iteration order.
     */
    private static String createURL(String path, Map<String, Object> params) {
        StringBuilder url = new StringBuilder(overridenServerURL != null ? overridenServerURL : SERVER_URL);
        url.append('/').append(path).append("?app_id=").append(encode(Global.getAppId()));
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet())
                url.append('&').append(encode(param.getKey())).append('=').append(encode(param.getValue()));
        }
        return url.toString();
    }

    private static String encode(Object value) {
        // String.valueOf turns null into "null"; URLEncoder writes a space as + and
        // percent-encodes brackets.
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
