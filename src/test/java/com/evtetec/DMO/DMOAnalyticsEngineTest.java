/*
 * Robolectric tests of the analytics engine against a local backend that records each posted
 * call's parameters. They cover initialize fetching the log level and calling back on the main
 * thread, and events queueing while the network is disallowed or the backend is down. They also
 * check that a call still in flight is not posted twice, and that app states carry system info.
 * Backend replies arrive on real threads, while main-looper work runs only when a test idles the
 * looper. So await polls with idle, and flushAndSettle mixes sleeps with idleFor to advance the
 * looper clock past timed flushes.
 */
package com.evtetec.DMO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.welteno.analytics.DMOAnalytics;
import com.welteno.analytics.support.DMOPersistentAnalyticsConnection;
import com.welteno.network.DMOBackendResponse;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AnalyticsBackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class DMOAnalyticsEngineTest {

    /** The activity the log-level reply is delivered to. */
    public static class CallbackActivity extends Activity {
        /**
         * Filled by the callback; the tests poll it until it is non-null.
         */
        DMOBackendResponse response;
        /**
         * Recorded so a test can check that the callback ran on the main looper's thread.
         */
        Thread callbackThread;

        /**
         * The parameter is Object because Selector matches methods only by name and argument
         * count.
         */
        public void _analyticsCallBack(Object response) {
            this.response = (DMOBackendResponse)response;
            callbackThread = Thread.currentThread();
        }
    }

    private final AnalyticsBackendStandIn backend = new AnalyticsBackendStandIn("secret", 3);
    private CallbackActivity activity;

    @Before
    public void setUp() throws Exception {
        // Started before the activity is built so initialize can reach it.
        backend.start();
        activity = Robolectric.buildActivity(CallbackActivity.class).setup().get();
        // analyticsEnd posts only the first time in a process: make each test's first quit a first one
        Field firstTime = DMOPersistentAnalyticsConnection.class.getDeclaredField("firstTime");
        // The field is static, so the test sets it on null.
        firstTime.setAccessible(true);
        firstTime.set(null, true);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void initializeFetchesLogLevelAndCallsActivityBackOnUiThread() throws Exception {
        // initialize sends get_log_level, and its reply reaches _analyticsCallBack.
        DMOAnalyticsEngine.initialize(activity, "key", "secret");
        await(() -> activity.response != null);

        assertTrue(activity.response.ok());
        assertEquals(3, ((Number)activity.response.result().objectForKey("log_level")).intValue());
        assertSame(Looper.getMainLooper().getThread(), activity.callbackThread);
        // sent also checks that get_log_level was posted exactly once.
        assertEquals("key", sent("get_log_level").get("app_key"));
    }

    @Test
    public void backendDownStillCallsBackAndKeepsEventsQueued() throws Exception {
        // With the backend down, the get_log_level reply fails and the callback must still run.
        backend.stop();
        DMOAnalyticsEngine.initialize(activity, "key", "secret");
        // Allowing the network makes logEvent try to post; the post fails and the event stays
        // queued.
        DMOAnalytics.sharedAnalyticsManager().setCanUseNetwork(true);
        DMOAnalyticsEngine.logEvent("offline", "");
        await(() -> activity.response != null);

        assertFalse(activity.response.ok());
        // With no reply, result stays null, which is why ok is false.
        assertNull(activity.response.result());
        flushAndSettle();
        backend.start();
        // Advancing the looper 60 s triggers the timed flush, which reposts the queued event now
        // that the backend is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Only one call arrives because the get_log_level sent while the backend was down is not
        // retried.
        await(() -> backend.received().size() == 1);
        assertEquals("offline", backend.received().get(0).get("method"));
    }

    @Test
    public void eventsQueueWhileNetworkDisallowedAndPostOnceAllowed() throws Exception {
        DMOAnalyticsEngine.initialize(activity, "key", "secret");
        await(() -> activity.response != null);
        // Waits until at least 300 ms of the current second remain, so the events below are likely
        // logged in the same whole-second timestamp.
        while (System.currentTimeMillis() % 1000 > 700) {
            Thread.sleep(50);
        }
        DMOAnalyticsEngine.logEvent("level_won", "");
        DMOAnalyticsEngine.logEvent("level_won", "");
        DMOAnalyticsEngine.logEvent("level_lost", "{\"level\":\"1-3\",\"stars\":2}");
        DMOAnalyticsEngine.logEvent("bad_json", "{oops");
        DMOAnalyticsEngine.logApplicationOnStart();
        DMOAnalyticsEngine.logApplicationOnFinish();
        flushAndSettle();
        // Only get_log_level from initialize has arrived; events wait while the network is
        // disallowed.
        assertEquals(1, backend.received().size());

        DMOAnalytics.sharedAnalyticsManager().setCanUseNetwork(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Five is get_log_level plus level_won, level_lost, app_start and app_end; the second
        // level_won and bad_json are dropped.
        await(() -> backend.received().size() == 5);

        // An empty context string adds no context parameter.
        assertFalse(sent("level_won").containsKey("context"));
        JSONObject context = new JSONObject(sent("level_lost").get("context"));
        assertEquals("1-3", context.getString("level"));
        assertEquals(2, context.getInt("stars"));
        assertEquals("com.evtetec.WMWLite", sent("app_start").get("bundle_id"));
        assertEquals("1.0", sent("app_start").get("app_version"));
        // Called for its own assertions: app_end was posted exactly once.
        sent("app_end");
        // posted ones leave the queue; the duplicate and the bad JSON were never in it
        flushAndSettle();
        // Still five after another flush, so posted calls are not resent.
        assertEquals(5, backend.received().size());
    }

    @Test
    public void eventStillOutIsNotPostedAgainByTheTimedFlush() throws Exception {
        DMOAnalyticsEngine.initialize(activity, "key", "secret");
        DMOAnalytics.sharedAnalyticsManager().setCanUseNetwork(true);
        DMOAnalyticsEngine.logEvent("level_won", "");
        // The timed flush fires while the level_won post may still be out, and the sending flag
        // must keep it from going twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        flushAndSettle();
        // Fails if level_won arrived twice.
        sent("level_won");
    }

    @Test
    public void appStatesReachBackendWithSystemInfoFromInfoPlist() throws Exception {
        // Removes the app's package from the package manager, so the bundle_id and app_version
        // asserted below cannot come from its package info.
        shadowOf(activity.getPackageManager()).removePackage(activity.getPackageName());
        DMOAnalyticsEngine.initialize(activity, "key", "secret");
        DMOAnalytics.sharedAnalyticsManager().setCanUseNetwork(true);
        DMOAnalyticsEngine.logApplicationOnStart();
        DMOAnalyticsEngine.logApplicationOnPause();
        DMOAnalyticsEngine.logApplicationOnResume();
        DMOAnalyticsEngine.logApplicationOnFinish();
        // Five is get_log_level plus the four app states.
        await(() -> backend.received().size() == 5);

        Map<String, String> start = sent("app_start");
        assertEquals("com.evtetec.WMWLite", start.get("bundle_id"));
        assertEquals("1.0", start.get("app_version"));
        assertEquals("Android", start.get("os_type"));
        assertEquals(DMOAnalytics.tapalyticsVersionNumber.toString(), start.get("DMOLibVersion"));
        // An MD5 hash is 16 bytes, printed as 32 hex digits.
        assertEquals(32, start.get("session_hash").length());
        assertTrue(start.containsKey("model") && start.containsKey("os_version") && start.containsKey("machine"));
        sent("app_background");
        sent("app_foreground");
        sent("app_end");
    }

    /** Lets replies come back, runs the queue flush twice, and lets anything it sent arrive. */
    private void flushAndSettle() throws InterruptedException {
        // Lets background sends finish before the looper runs its timed work.
        Thread.sleep(300);
        // Two minutes of looper time covers the timed flush.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // Gives any call the flush started time to reach the backend.
        Thread.sleep(300);
    }

    private Map<String, String> sent(String method) {
        Map<String, String> found = null;
        for (Map<String, String> params : backend.received()) {
            if (method.equals(params.get("method"))) {
                // Fails on a second match, so every sent call also checks that a method was posted
                // only once.
                assertNull(method + " sent twice", found);
                found = params;
            }
        }
        assertTrue(method + " not sent", found != null);
        return found;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. Each round idles the main looper so
        // posted callbacks can run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a timeout fails here instead of later on a null value.
        assertTrue("timed out", done.getAsBoolean());
    }
}
