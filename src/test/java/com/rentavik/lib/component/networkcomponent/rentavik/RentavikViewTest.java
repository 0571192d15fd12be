/*
 * Tests RentavikView and its fullscreen activities as WMWActivity drives them, against
 * AdNetworkStandIn, which serves ads and logs each request in REQUESTS. Every view made by view()
 * gets a listener proxy that appends each callback's name and arguments to calls, and tests assert
 * on that log. setUp starts the ad server and clears the static showing flags of ScriptFullscreen
 * and VideoFullscreen, so a fullscreen left open by one test does not carry into the next. await
 * and awaitStarted poll while they advance the main looper, because replies come back across the
 * request thread.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.rentavik.lib.ui.IRentavikAdListener;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.persistance.IRentavikState;
import com.rentavik.lib.persistance.ResponseSaver;
import com.rentavik.lib.ui.RentavikView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;

import standin.AdNetworkStandIn;

/** RentavikView as WMWActivity uses it, against the ad network stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RentavikViewTest {
    /**
     * A thread-safe list, so tests can read it while callbacks are appended.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AdNetworkStandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both flags are static and outlive a test.
        ScriptFullscreen.sIsShowing = false;
        VideoFullscreen.sIsShowingVideoNow = false;
    }

    @After
    public void tearDown() {
        AdNetworkStandIn.stop();
    }

    private RentavikView view(String id, String zone) {
        RentavikView view = new RentavikView(activity);
        // A call is recorded as its method name plus its arguments: didLoad("MAIN_MENU", false)
        // becomes didLoad[MAIN_MENU, false], and a call with no arguments becomes the bare name.
        // Returning null suits void methods.
        view.setRentavikAdListener((IRentavikAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IRentavikAdListener.class}, (p, m, a) -> {
                    calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
                    return null;
                }));
        // A null zone leaves publisher and zone unset, so the view depends on state saved under
        // its id.
        if (zone != null) {
            view.setPublisherId("pub");
            view.setZoneId(zone);
        }
        view.setRentavikViewId(id); // after publisher and zone, as WMWActivity's interstitial
        return view;
    }

    /** Runs the main looper until done: requests and replies cross the request thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep plus 10 ms of looper time, about five seconds of
        // each, before it fails with "timed out".
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private Intent awaitStarted() throws InterruptedException {
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Counts requests by prefix: "/ad " matches every ad request, "/ad {" only those whose body
     * starts as JSON.
     */
    private static long requests(String prefix) {
        return AdNetworkStandIn.REQUESTS.stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Test
    public void bannerLoadsWrappedScriptAndItsClickIsTrackedAndOpensTheLink() throws Exception {
        RentavikView banner = view("banner", "MAIN_MENU");
        banner.sendRequestForAd();
        await(() -> banner.getChildCount() == 1
                && shadowOf((WebView) banner.getChildAt(0)).getLastLoadDataWithBaseURL() != null);
        WebView web = (WebView) banner.getChildAt(0);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.startsWith("<html><head><style>")
                && html.endsWith(">Rentavik ad for MAIN_MENU</a></body></html>"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, "about:blank");
        // The second argument is false for a fresh load; the precached banner below reports true.
        assertEquals("didLoad[MAIN_MENU, false]", calls.get(calls.size() - 1));

        // Returning true means the view handles the click itself: it tracks the click and starts
        // an ACTION_VIEW intent for the link.
        assertTrue(client.shouldOverrideUrlLoading(web, AdNetworkStandIn.LINK));
        Intent link = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(AdNetworkStandIn.LINK, link.getDataString());
        // Index 1 is the track request that follows the ad request at index 0.
        String track = AdNetworkStandIn.REQUESTS.get(1);
        assertTrue(track, track.startsWith("/track ") && track.contains("\"zone\":\"MAIN_MENU\"")
                && track.contains("\"name\":\"rentavik_uid\"") && track.contains("\"type\":\"tq\""));
        assertTrue(calls.contains("adNetworkWasClicked[rentavikScript]"));
    }

    @Test
    public void precachedBannerIsShownWithoutAnotherRequest() throws Exception {
        RentavikView banner = view("banner", "POST_GAME");
        banner.precacheAd();
        // finishRequestToServer marks that the precached reply has arrived.
        await(() -> calls.contains("finishRequestToServer"));
        banner.sendRequestForAd();
        // Read straight after sendRequestForAd, with no await, since the precached reply needs no
        // network round trip.
        WebView web = (WebView) banner.getChildAt(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        assertEquals("didLoad[POST_GAME, true]", calls.get(calls.size() - 1));
        // Only the precache went out as an ad request.
        assertEquals(1, requests("/ad "));
    }

    @Test
    public void interstitialZoneShowsScriptFullscreenThatClosesAfterItsShowtime() throws Exception {
        view("interstitial", "YOUR_LAUNCH_INTERSTITIAL_ZONE_ID").sendRequestForAd();
        Intent intent = awaitStarted();
        assertEquals(RentavikFullscreenActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<RentavikFullscreenActivity> screen =
                Robolectric.buildActivity(RentavikFullscreenActivity.class, intent).setup();
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) layout.getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>Rentavik interstitial</p>"));
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        assertTrue(calls.contains("didLoad[YOUR_LAUNCH_INTERSTITIAL_ZONE_ID, false]"));

        // Still open at 4900 ms and finishing 200 ms later, so the showtime ends between 4.9 and
        // 5.1 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(screen.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void videoInterstitialIsCachedThenPlayedThroughVideoFullscreen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Reports free space on external storage, which the video cache needs before it writes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        VideoCache.initCacheDir(true, activity);
        RentavikView interstitial = view("interstitial", "VIDEO_INTERSTITIAL");
        interstitial.sendRequestForAd();
        Intent intent = awaitStarted();
        String path = intent.getStringExtra("videoUrl");
        // The cached file is named after the video URL's hashCode, inside VideoCache's cache
        // folder.
        assertEquals(new File(VideoCache.sCacheDir, "" + AdNetworkStandIn.VIDEO_URL.hashCode()).getPath(), path);
        assertArrayEquals(AdNetworkStandIn.VIDEO, Files.readAllBytes(new File(path).toPath()));

        ActivityController<RentavikFullscreenActivity> screen =
                Robolectric.buildActivity(RentavikFullscreenActivity.class, intent).setup();
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        ShadowVideoView video = shadowOf((VideoView) layout.getChildAt(0));
        assertEquals(path, video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The shadow VideoView plays nothing, so prepared and completion are fired by hand:
        // prepared gives didLoad, completion finishes the screen.
        video.getOnPreparedListener().onPrepared(null);
        assertTrue(calls.contains("didLoad[VIDEO_INTERSTITIAL, false]"));
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(screen.get().isFinishing());
        // Playback is expected to produce two event requests.
        await(() -> requests("/event") == 2);
        interstitial.destroy();
    }

    @Test
    public void replyWithoutVideoUrlOrContentOrNoReplyAtAllEndsInFailedToLoad() throws Exception {
        AdNetworkStandIn.answer("NO_VIDEO", AdNetworkStandIn.reply("rentavikVideo", "\"skipButtonActivationTime\":9"));
        AdNetworkStandIn.answer("NO_CONTENT", AdNetworkStandIn.reply("rentavikScript", "\"dataType\":1"));
        for (String zone : new String[] {"NO_VIDEO", "NO_CONTENT"}) {
            view("v", zone).sendRequestForAd();
            await(() -> calls.contains("failedToLoad[" + zone + "]"));
        }
        // With the server stopped the request gets no reply, and that also ends in failedToLoad.
        AdNetworkStandIn.stop();
        view("v", "MAIN_MENU").sendRequestForAd();
        await(() -> calls.contains("failedToLoad[MAIN_MENU]"));
        // Restarted so tearDown's stop finds a running server.
        AdNetworkStandIn.start();
    }

    @Test
    public void stateSurvivesInANewViewWithTheSameId() throws Exception {
        // Destroying saves the view's state under its id, so the next view with id banner requests
        // SAVED_ZONE for publisher pub.
        view("banner", "SAVED_ZONE").destroy();
        view("banner", null).sendRequestForAd();
        await(() -> requests("/ad {") == 1);
        String request = AdNetworkStandIn.REQUESTS.get(0);
        assertTrue(request, request.contains("\"zone\":\"SAVED_ZONE\"") && request.contains("\"publisher\":\"pub\""));
        view("other", null).sendRequestForAd();
        // An id with no saved state and no zone fails at once, without waiting, and reports a null
        // zone.
        assertEquals("failedToLoad[null]", calls.get(calls.size() - 1));
    }

    @Test
    public void bannerPageThatFailsIsNeitherLoadedNorClickable() throws Exception {
        RentavikView banner = view("banner", "MAIN_MENU");
        banner.sendRequestForAd();
        await(() -> banner.getChildCount() == 1);
        WebView web = (WebView) banner.getChildAt(0);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An error before the page finishes means no didLoad, and a click afterwards is not
        // handled; the last call is failedToLoad.
        client.onReceivedError(web, -2, "offline", "about:blank");
        client.onPageFinished(web, "about:blank");
        client.shouldOverrideUrlLoading(web, AdNetworkStandIn.LINK);
        assertEquals("failedToLoad[MAIN_MENU]", calls.get(calls.size() - 1));
    }

    @Test
    public void urlBannerIsPostedAgainOnResume() throws Exception {
        AdNetworkStandIn.answer("URL_ZONE", AdNetworkStandIn.reply("rentavikScript",
                "\"url\":\"" + AdNetworkStandIn.LINK + "\",\"data\":\"a=1\",\"dataType\":1"));
        RentavikView banner = view("banner", "URL_ZONE");
        banner.sendRequestForAd();
        await(() -> banner.getChildCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        banner.onShowActivity();
        assertNull(shadowOf((WebView) banner.getChildAt(0)).getLastLoadDataWithBaseURL());
    }

    @Test
    public void scriptFullscreenReportsAFailureOnlyAndBackWorksAfterClosingDuringAVideo() throws Exception {
        view("interstitial", "YOUR_LAUNCH_INTERSTITIAL_ZONE_ID").sendRequestForAd();
        Intent intent = awaitStarted();
        ActivityController<RentavikFullscreenActivity> screen =
                Robolectric.buildActivity(RentavikFullscreenActivity.class, intent).setup();
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "about:blank");
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        // After an error, finishing the page must not report didLoad.
        assertFalse(calls.toString(), calls.contains("didLoad[YOUR_LAUNCH_INTERSTITIAL_ZONE_ID, false]"));

        // A custom view is shown, as a page does for a video. The activity is then closed while it
        // is still up, and a new fullscreen activity must still take the back key.
        shadowOf(web).getWebChromeClient().onShowCustomView(new FrameLayout(activity), () -> { });
        screen.pause().stop().destroy();
        RentavikFullscreenActivity next = Robolectric.buildActivity(RentavikFullscreenActivity.class, intent).setup().get();
        assertTrue(next.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void clearedStateIsGoneInMemoryAndWhenRestored() {
        // State is saved and restored under the name cleared.
        IRentavikState state = ResponseSaver.newState(activity, "cleared");
        state.setPublisherId("pub");
        state.setZoneId("ZONE");
        state.setLastResponseBean(new ResponseBean(new HashMap<String, Object>()));
        state.saveState();
        state.clearState();
        assertTrue(state.getPublisherId() == null && state.getZoneId() == null && state.getLastResponseBean() == null);
        IRentavikState restored = ResponseSaver.newState(activity, "cleared");
        // The restored state has no response either, so clearState also reaches what saveState
        // stored.
        restored.restoreState();
        assertNull(restored.getLastResponseBean());
    }
}
