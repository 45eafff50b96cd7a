/*
 * Runs every test once per plug-in activity class. setUp starts a local HttpServer that records
 * each request URI and answers with a small HTML page, launches the activity, and points the
 * plug-in at the server. Tests drive the plug-in only through its static methods, found by name,
 * and wait on the main looper for the Unity messages that the UnityPlayer stub logs. They then
 * check the request URIs, the dialog and the return codes.
 */
package com.bradero.crosspromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bradero.crosspromotion.implementation.utils.Debug;
import com.bradero.crosspromotion.implementation.utils.Log;
import com.bradero.crosspromotion.unity.CrossPromotionPluginActivity;
import com.sun.net.httpserver.HttpServer;
import com.zenbevio.custom.GameActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job through both activities, called by name as a Unity script calls them; an in-process
 * HttpServer plays the ad server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CrossPromotionTest {
    /**
     * Each row is an activity class and the version getSDKVersion must return for it; {0} names
     * the run after the class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> activities() {
        return Arrays.asList(new Object[] {CrossPromotionPluginActivity.class, "1.1.0"},
                new Object[] {GameActivity.class, "2.0.0"});
    }

    private final Class<? extends Activity> activityClass;
    private final String sdkVersion;
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * Volatile because the server thread reads it; a test sets 404 to make every answer fail.
     */
    private volatile int status = 200;
    private HttpServer server;
    private String serverURL;
    private ActivityController<? extends Activity> controller;

    public CrossPromotionTest(Class<? extends Activity> activityClass, String sdkVersion) {
        this.activityClass = activityClass;
        this.sdkVersion = sdkVersion;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, and serverURL reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // Every path, impressions included, gets this same non-empty page, which the SDK takes
            // as a received ad.
            byte[] body = "<a href=\"game\">Play</a>".getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        serverURL = "http://127.0.0.1:" + server.getAddress().getPort();
        // init(null) runs the debug setup without a Toast activity; the next two lines turn
        // assertions off and reset the level to Warning, so each run starts quiet.
        Debug.init(null);
        Debug.setAssertionEnabled(false);
        Log.setLogLevel(Log.LogLevel.Warning);
        // setup drives the activity through create, start and resume, so requests are not
        // deferred.
        controller = Robolectric.buildActivity(activityClass).setup();
        // This also routes requests to the server, as the /v2 path in staticCallsWithoutActivity
        // shows.
        call("setBaseURL", serverURL);
    }

    @After
    public void tearDown() throws Exception {
        // Destroying the SDK first cancels any answer in flight before the activity and the server
        // go.
        CrossPromotion.destroy();
        controller.pause().stop().destroy();
        server.stop(0);
    }

    /**
     * Invokes the first public method with that name on no object, so only static methods work; an
     * exception thrown inside comes back wrapped in InvocationTargetException.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : activityClass.getMethods())
            if (method.getName().equals(name))
                return method.invoke(null, args);
        throw new NoSuchMethodException(name);
    }

    private void initialize(boolean debugMode) throws Exception {
        call("initializeCrossPromotion", "1.2", "Script", "app1", debugMode);
    }

    private int count(String tag, String text) {
        return (int) ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s, each idling the main looper so posted answers
        // reach the listener; the assert fails the test on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String awaitRequest(String path) throws InterruptedException {
        String request;
        // Skips requests for other paths; after 5 s with none, poll gives null and startsWith
        // throws, which ends the test.
        do request = requests.poll(5, TimeUnit.SECONDS);
        while (!request.startsWith(path));
        return request;
    }

    private View closeButton() {
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "Close", View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private void presentAd() throws Exception {
        initialize(false);
        call("startRequestingInterstitials");
        // gpn.received is the Unity message for a received ad; presentInterstitial returns 0 once
        // an ad is shown.
        await(() -> count("Unity", "gpn.received") == 1);
        assertEquals(0, call("presentInterstitial", "a=1"));
    }

    @Test
    public void requestCarriesAppIdAndWrapper() throws Exception {
        initialize(false);
        call("startRequestingInterstitials");
        await(() -> count("Unity", "Script.dispatchNativeMessage(gpn.received)") == 1);
        // The wrapper name and the version given at initialize arrive as wrapper[...] parameters
        // with the brackets percent-encoded.
        assertEquals("/interstitial?app_id=app1&wrapper%5Bname%5D=unity&wrapper%5Bversion%5D=1.2", awaitRequest("/"));
    }

    @Test
    public void failedRequestIsReported() throws Exception {
        status = 404;
        initialize(false);
        call("startRequestingInterstitials");
        await(() -> count("Unity", "gpn.failed") == 1);
        // 2 is the result after a failed load.
        assertEquals(2, call("presentInterstitial", ""));
        // Requests now go to port 1, so the second failure is meant to come from the connection
        // rather than from the server's 404.
        call("setBaseURL", "http://127.0.0.1:1");
        call("startRequestingInterstitials");
        await(() -> count("Unity", "gpn.failed") == 2);
    }

    @Test
    public void presentShowsAdAndReportsImpression() throws Exception {
        initialize(false);
        // Before any request, presentInterstitial returns 1.
        assertEquals(1, call("presentInterstitial", "a=1"));
        call("startRequestingInterstitials");
        await(() -> count("Unity", "gpn.received") == 1);
        // The impression URL checked below shows that flag, which has no '=', is left out, while a
        // and b pass through in order.
        assertEquals(0, call("presentInterstitial", "a=1&flag&b=2"));
        // Counted without waiting: called on the main thread, runOnUiThread runs show at once.
        assertEquals(1, count("Unity", "gpn.opened"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The layout holds the Close button at index 0 and the WebView at index 1.
        WebView webView = (WebView) ((ViewGroup) closeButton().getParent()).getChildAt(1);
        assertEquals(serverURL, shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("/impression?app_id=app1&a=1&b=2", awaitRequest("/impression"));
    }

    @Test
    public void closeRequestsTheNextAd() throws Exception {
        presentAd();
        closeButton().performClick();
        await(() -> count("Unity", "gpn.closed") == 1);
        // Closing starts the next request, whose answer gives the second received message.
        await(() -> count("Unity", "gpn.received") == 2);
    }

    @Test
    public void tappedLinkOpensBrowserAndCloses() throws Exception {
        presentAd();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = (WebView) ((ViewGroup) closeButton().getParent()).getChildAt(1);
        // Calling the client directly stands in for a tapped link; true means the WebView loads
        // nothing itself.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://game/"));
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://game/", intent.getDataString());
        assertFalse(dialog.isShowing());
        await(() -> count("Unity", "gpn.closed") == 1);
    }

    @Test
    public void stopDropsTheAnswerInFlight() throws Exception {
        initialize(false);
        call("startRequestingInterstitials");
        call("stopRequestingInterstitials");
        // The request still reaches the server; only its answer is dropped.
        awaitRequest("/interstitial");
        // Gives the posted answer time to arrive and be dropped before counting.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count("Unity", "gpn."));
        assertEquals(1, call("presentInterstitial", ""));
    }

    @Test
    public void destroyEndsTheInstance() throws Exception {
        initialize(false);
        call("destroyCrossPromotion");
        assertFalse(CrossPromotion.isInitialized());
        // After destroy, a new initialize and a full present work again.
        presentAd();
    }

    @Test
    public void setAppIdChangesLaterRequests() throws Exception {
        initialize(false);
        call("setAppId", "app2");
        call("startRequestingInterstitials");
        assertTrue(awaitRequest("/interstitial").startsWith("/interstitial?app_id=app2&"));
    }

    @Test
    public void requestsOnlyWhileResumed() throws Exception {
        // Paused before initialize, so no request may leave until resume.
        controller.pause();
        initialize(false);
        call("startRequestingInterstitials");
        Thread.sleep(200);
        assertTrue(requests.isEmpty());
        controller.resume();
        await(() -> count("Unity", "gpn.received") == 1);
    }

    @Test
    public void staticCallsWithoutActivity() throws Exception {
        // With the activity gone, each of the seven calls up to presentInterstitial logs "no
        // plugin activity found", yet setBaseURL still takes effect, as the /v2 prefix at the end
        // shows.
        controller.pause().stop().destroy();
        call("setBaseURL", serverURL + "/v2");
        initialize(false);
        call("startRequestingInterstitials");
        call("stopRequestingInterstitials");
        call("destroyCrossPromotion");
        call("setAppId", "app2");
        assertEquals(2, call("presentInterstitial", "a=1"));
        assertEquals(7, count("CrossPromotion", "no plugin activity found"));
        assertEquals(sdkVersion, call("getSDKVersion"));
        controller = Robolectric.buildActivity(activityClass).setup();
        initialize(false);
        call("startRequestingInterstitials");
        assertTrue(awaitRequest("/").startsWith("/v2/interstitial?app_id=app1&"));
    }

    @Test
    public void remoteMonitorReceivesLogLines() throws Exception {
        try (ServerSocket monitor = new ServerSocket(0)) {
            // Port 1 fails to connect, and the error is logged even at level Warning.
            call("connectRemoteMonitor", "127.0.0.1", 1);
            await(() -> count("CrossPromotion", "Unable to connect remote monitor 127.0.0.1:1") == 1);
            // Debug mode lowers the level to Debug, so the GET line further down reaches the
            // monitor.
            initialize(true);
            call("connectRemoteMonitor", "127.0.0.1", monitor.getLocalPort());
            BufferedReader lines = new BufferedReader(new InputStreamReader(monitor.accept().getInputStream()));
            // The connected message is the first line, since lines logged before the socket opened
            // were dropped.
            assertEquals("Info: Remote monitor connected to 127.0.0.1:" + monitor.getLocalPort(), lines.readLine());
            call("startRequestingInterstitials");
            assertEquals("Debug: GET " + serverURL + "/interstitial?" + awaitRequest("/").split("\\?")[1], lines.readLine());
        }
    }

    @Test
    public void debugModeLogsFailedAssertions() throws Exception {
        initialize(false);
        // flag without '=' fails an assertion, which is logged only once debug mode is on.
        call("presentInterstitial", "flag");
        assertEquals(0, count("CrossPromotion", "Assertion failed"));
        initialize(true);
        call("presentInterstitial", "flag");
        assertEquals(1, count("CrossPromotion", "Assertion failed"));
        String toast = ShadowToast.getTextOfLatestToast();
        // Only the GameActivity run is expected to show the assertion as a Toast.
        assertEquals(activityClass == GameActivity.class, toast != null && toast.startsWith("Assertion failed"));
    }
}
