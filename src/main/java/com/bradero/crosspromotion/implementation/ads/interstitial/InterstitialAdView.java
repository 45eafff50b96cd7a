/*
 * Handles one ad through its life. load fetches the HTML on a worker thread and posts the answer
 * to the main thread, where loaded stores it or marks failure and tells the listener. present then
 * reports that state, or shows the dialog on the UI thread and sends an impression request from
 * another thread. Dismissing the dialog, by Close or by a tapped link, reports close and runs
 * onClose, which the owner uses to request the next ad.
 */
package com.bradero.crosspromotion.implementation.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bradero.crosspromotion.Global;
import com.bradero.crosspromotion.implementation.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One interstitial ad: loads its HTML from the server and shows it full screen in a dialog, a
 * WebView under a Close button.
 */
public class InterstitialAdView {
    public enum InterstitialResult {
        Presented, NotPresented, Failed
    }

    private final InterstitialAdViewListener listener;
    private final Runnable onClose;
    /**
     * Set only by a non-empty answer; present shows an ad only when this is non-null.
     */
    private String html;
    private boolean failed;
    private boolean cancelled;

    public InterstitialAdView(InterstitialAdViewListener listener, Runnable onClose) {
        this.listener = listener;
        this.onClose = onClose;
    }

    /** Requests the ad off the main thread and reports the answer to the listener. */
    public void load(final String url) {
        new Thread(() -> {
            // Stays -1 when the connection fails before a response code is read.
            int status = -1;
            String message;
            String body = "";
            try {
                HttpURLConnection connection = get(url);
                status = connection.getResponseCode();
                message = connection.getResponseMessage();
                if (status == HttpURLConnection.HTTP_OK)
                    body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                message = e.toString();
            }
            final int errorCode = status;
            // A 200 can only fail through an empty body, hence "empty ad"; any other status keeps
            // the server's reason phrase or the exception text.
            final String errorMessage = status == HttpURLConnection.HTTP_OK ? "empty ad" : message;
            final String answer = body;
            // Posting to the main looper puts the listener calls and the cancelled check on the
            // main thread.
            new Handler(Looper.getMainLooper()).post(() -> loaded(errorCode, errorMessage, answer));
        }).start();
    }

    /** Drops an answer that has not arrived yet. */
    public void cancel() {
        // The worker thread still runs to the end; only storing the HTML and the listener call are
        // skipped.
        cancelled = true;
    }

    /** Shows the ad on the activity's UI thread and reports the impression, once it is received. */
    public InterstitialResult present(final Activity activity, final String impressionURL) {
        if (html == null)
            return failed ? InterstitialResult.Failed : InterstitialResult.NotPresented;
        // Returns Presented before the dialog shows; when present is called on the UI thread, show
        // runs at once.
        activity.runOnUiThread(() -> show(activity));
        // The impression request is fire-and-forget: its outcome is only logged and never reported
        // to the listener.
        new Thread(() -> {
            try {
                int status = get(impressionURL).getResponseCode();
                if (status != HttpURLConnection.HTTP_OK)
                    Log.e("Impression failed: " + status);
            } catch (IOException e) {
                Log.e("Impression failed: " + e);
            }
        }).start();
        return InterstitialResult.Presented;
    }

    private static HttpURLConnection get(String url) throws IOException {
        Log.d("GET " + url);
        // openConnection sends nothing; the request goes out when the response code is first asked
        // for.
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private void loaded(int status, String message, String body) {
        if (cancelled)
            return;
        Log.d("Interstitial answer: " + status);
        // An empty body means failure whatever the status, so every answer that is not cancelled
        // ends in exactly one of the two events.
        if (!body.isEmpty()) {
            html = body;
            listener.onInterstitialAdReceive(this);
        } else {
            failed = true;
            Log.e("Interstitial request failed: " + status + " " + message);
            listener.onInterstitialAdFail(this, status, message);
        }
    }

    private void show(final Activity activity) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                listener.onInterstitialAdLeaveApplication(InterstitialAdView.this);
                dialog.dismiss();
                // true stops the WebView from loading the URL itself.
                return true;
            }
        });
        // Relative links in the HTML resolve against the base URL from Global.
        webView.loadDataWithBaseURL(Global.getBaseURL(), html, "text/html", "UTF-8", null);
        Button closeButton = new Button(activity);
        closeButton.setText("Close");
        closeButton.setOnClickListener(view -> dialog.dismiss());
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(closeButton);
        // Height 0 with weight 1 lets the WebView fill all the space below the button.
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(layout);
        dialog.setOnDismissListener(dialogInterface -> {
            listener.onInterstitialAdClose(this);
            // Runs after the listener's close event; CrossPromotionImpl uses it to clear adView
            // and request the next ad.
            onClose.run();
        });
        dialog.show();
        listener.onInterstitialAdOpen(this);
    }
}
