/*
 * Exercises WMWActivity in Robolectric from the engine's side: lifecycle, touches, ads, manifest
 * queries, share intents and save-file migration. Each case is checked against Engine.calls(), the
 * analytics backend or shadow records. setUp starts the backend, mounts external storage, resets
 * WMWRenderer's static start flags and the Engine record, then builds the activity with window
 * focus, which is why every expected record begins with onRegainedFocus(). The WMWView is the
 * first child of the content view's first child, and its renderer is driven by hand with the GL10
 * from Gpu.gl(). Tests that wait on other threads poll with short sleeps while they advance the
 * main looper's clock.
 */
package com.evtetec.WMWLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evtetec.common.Constants;
import com.evtetec.common.WMWRenderer;
import com.evtetec.common.WMWView;
import com.rentavik.lib.component.networkcomponent.rentavik.RentavikFullscreenActivity;
import com.rentavik.lib.ui.RentavikView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.fmod.FMODAudioDevice;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import standin.AdNetworkStandIn;
import standin.AnalyticsBackendStandIn;
import standin.Engine;
import standin.Gpu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WMWActivityTest {

	/**
	 * Second argument 1, unlike PurchaseTest's 0: the lifecycle test expects events to be posted.
	 */
	private final AnalyticsBackendStandIn backend = new AnalyticsBackendStandIn("YOUR_DMO_ANALYTICS_SECRET", 1);
	private ActivityController<WMWActivity> controller;
	private WMWActivity activity;
	private WMWView view;
	private final GL10 gl = Gpu.gl();

	@Before
	public void setUp() throws Exception {
		backend.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// each test is a new process: the engine starts anew
		for (String name : new String[] {"_alreadyStarted", "_rendererInitialised"}) {
			Field field = WMWRenderer.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, false);
		}
		// Cleared before the build, so the record holds only what this activity caused.
		Engine.clear();
		controller = Robolectric.buildActivity(WMWActivity.class).setup().windowFocusChanged(true);
		activity = controller.get();
		view = (WMWView)((ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void installationIdIsMadeOnceAndKept() {
		String id = activity.getInstallationId();
		// The id has 36 characters. A new activity built after this one is destroyed must return
		// the same id, so the id outlives the activity object.
		assertEquals(36, id.length());
		controller.pause().stop().destroy();
		assertEquals(id, Robolectric.buildActivity(WMWActivity.class).setup().get().getInstallationId());
	}

	@Test
	public void lifecycleReachesEngineAudioAndAnalytics() throws Exception {
		FMODAudioDevice audio = audioDevice();
		// Audio is already running once setup and window focus are done.
		assertTrue(audio.isRunning());
		assertEquals("onRegainedFocus()\n", Engine.calls());

		controller.pause();
		assertFalse(audio.isRunning());
		controller.resume();
		assertTrue(audio.isRunning());
		controller.windowFocusChanged(false);
		// After onLostFocus, this pause and stop add nothing to the expected engine record, yet
		// audio still stops.
		controller.pause().stop();
		assertFalse(audio.isRunning());
		assertEquals("onRegainedFocus()\nonGamePause()\nonGameResume()\nonLostFocus()\n", Engine.calls());

		activity.logEvent("level_won", "{\"level\":3}");
		// Waits until the event and all three app-state methods have reached the backend.
		String received = awaitReceived("level_won", "app_start", "app_foreground", "app_background");
		// The backend sees "level" : 3 with spaces, so the event's JSON is written out again
		// rather than passed on as given.
		assertTrue(received, received.contains("method=level_won") && received.contains("\"level\" : 3"));
		for (String state : new String[] {"app_start", "app_foreground", "app_background"}) {
			assertTrue(received, received.contains("method=" + state));
		}
	}

	@Test
	public void touchesReachEngineRelativeToViewSize() {
		// Touches reach the engine as fractions of the view size: w / 4 and h / 2 arrive as 0.25
		// and 0.5.
		float w = view.getWidth(), h = view.getHeight();
		assertTrue(w > 0 && h > 0);
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w / 4, h / 2, 0));
		// The pointer index 1 is shifted into the action, so this is pointer 1 (id 1) going down
		// at (w / 2, h / 4), which arrives as 0.5 and 0.25.
		view.onTouchEvent(touches(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w / 4, h / 2, w / 2, h / 4));
		view.onTouchEvent(touches(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w / 4, h / 2, w / 2, h / 4));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w / 4, h / 2, 0));
		// Expected order: Began for id 0, Began for id 1, two Moved calls, then Ended for id 1 and
		// Ended for id 0.
		assertEquals("onRegainedFocus()\n"
				+ "rendererTouchBegan(1, [0.25], [0.5], [0])\n"
				+ "rendererTouchBegan(1, [0.5], [0.25], [1])\n"
				+ "rendererTouchMoved(1, [0.25], [0.5], [0.5], [0.25], [0])\n"
				+ "rendererTouchMoved(1, [0.25], [0.5], [0.25], [0.5], [0])\n"
				+ "rendererTouchEnded(1, [0.5], [0.25], [1])\n"
				+ "rendererTouchEnded(1, [0.25], [0.5], [0])\n", Engine.calls());
	}

	@Test
	public void bannerSlidesInAndOutAndInterstitialShowsFullscreen() throws Exception {
		AdNetworkStandIn.start();
		try {
			// The banner is the WMWView's sibling at index 1 in the same layout.
			RentavikView banner = (RentavikView)((ViewGroup)view.getParent()).getChildAt(1);
			activity.showAdsWithScreenName("YOUR_MAIN_MENU_ZONE_ID");
			// Polls up to 300 times, 10 ms apart, until the banner's web view arrives from the ad
			// request.
			for (int i = 0; i < 300 && banner.getChildCount() == 0; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			WebView web = (WebView)banner.getChildAt(0);
			// The shadow WebView loads nothing, so onPageFinished is called by hand; the second of
			// looper time then lets the banner slide in.
			shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(View.VISIBLE, banner.getVisibility());
			assertTrue(banner.isClickable() && banner.isEnabled());

			// Ten more seconds of looper time bring a second ad request, which must name the
			// post-game zone.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			Thread.sleep(300);
			assertTrue(AdNetworkStandIn.REQUESTS.toString(), AdNetworkStandIn.REQUESTS.get(1).contains("YOUR_POST_GAME_ZONE_ID"));
			activity.hideAds();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// A hidden banner must be neither clickable nor enabled.
			assertFalse(banner.isClickable() || banner.isEnabled());

			activity.showInterstitialLaunch();
			Intent started = null;
			// Polls for the fullscreen activity start, moving the clock 100 ms each round.
			for (int i = 0; i < 300 && (started = shadowOf(activity).getNextStartedActivity()) == null; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			assertEquals(RentavikFullscreenActivity.class.getName(), started.getComponent().getClassName());
		} finally {
			AdNetworkStandIn.stop();
		}
	}

	@Test
	public void engineQueriesAnswerFromDisplayManifestAndNetwork() {
		assertEquals("Android Lite - GOOGLE", activity.getAppInfo());
		assertEquals("1.0", activity.getAppVersion());
		assertEquals("WMWLite 1.0", activity.getAppBuildInfo());
		float density = activity.getResources().getDisplayMetrics().density;
		// dipToPixel rounds dips times density: at density 1.5, 10 dips give 15 pixels.
		assertEquals(Math.round(10 * density), activity.dipToPixel(10));
		// Width in millimetres is pixels times 25.4 over xdpi, since an inch is 25.4 mm: 320 px at
		// 160 dpi gives 50.8 mm.
		assertEquals(activity.getDisplayWidth() * 25.4f / activity.getResources().getDisplayMetrics().xdpi, activity.getDisplayWidthInMM(), 0.01f);
		assertTrue(activity.isConnectedToNetwork());
	}

	@Test
	public void upsellAndRateOpenTheManifestLinks() {
		activity.buyFullVersion();
		// The upsell opens the full app's market page, and rating opens this app's page.
		assertEquals(Uri.parse("market://details?id=com.evtetec.WMW"), shadowOf(activity).getNextStartedActivity().getData());
		activity.rateApp();
		assertEquals(Uri.parse("market://details?id=com.evtetec.WMWLite"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void tweetSharesCapturedFrameAndLoginIsToldToEngine() throws Exception {
		// Each package gets an ACTION_SEND activity, so the share intents resolve.
		installPostActivity("com.twitter.android", Constants.TWITTER_POST_ACTIVITY);
		installPostActivity("com.facebook.katana", Constants.FACEBOOK_POST_ACTIVITY);
		// A 4 by 2 surface keeps the captured frame small enough to check pixel by pixel.
		view.getRenderer().onSurfaceChanged(gl, 4, 2);
		activity.isTwitterLoggedIn();
		activity.sendTweet("a message", "a title");
		// The draw after sendTweet is the frame captured for the tweet; three seconds of looper
		// time let the file be written and the share intent start.
		view.getRenderer().onDrawFrame(gl);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		File screenshot = new File(Environment.getExternalStorageDirectory(), "screenshot.png");
		byte[] png = java.nio.file.Files.readAllBytes(screenshot.toPath());
		Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(4, shot.getWidth());
		// The pixel at (3, 1) of the 4-pixel-wide capture must be opaque red.
		assertEquals(0xffff0000, shot.getPixel(3, 1));
		Intent tweet = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.twitter.android", Constants.TWITTER_POST_ACTIVITY), tweet.getComponent());
		assertEquals(Uri.fromFile(screenshot), tweet.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("a message", tweet.getStringExtra(Intent.EXTRA_TEXT));

		activity.isTwitterLoggedIn();
		activity.logoutTwitter();
		activity.isTwitterLoggedIn();
		activity.postToFacebook("fb message", "fb title");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("com.facebook.katana", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
		// The login query before sharing reports false and the one after reports true; logging out
		// is then followed by two false notices.
		assertEquals("onRegainedFocus()\nrendererResized(4, 2)\nrendererDrawFrame()\nnotifyTwitterLoggedIn(false)\n"
				+ "notifyTwitterLoggedIn(true)\nnotifyTwitterLoggedIn(false)\nnotifyTwitterLoggedIn(false)\n", Engine.calls());
	}

	@Test
	public void oldSaveFilesMoveIntoInternalDataAtFirstSurfaceCreation() throws Exception {
		// The earlier save location, in the app's folder on external storage.
		File external = new File(Environment.getExternalStorageDirectory(), "Android/data/com.evtetec.WMWLite/files");
		external.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(external, "save.db"));
		out.write("progress".getBytes());
		out.close();
		new File(external, "notes.txt").createNewFile();

		// The first surface creation moves save.db, all 8 bytes, into files/data and leaves
		// notes.txt behind, so only some files move.
		view.getRenderer().onSurfaceCreated(gl, null);
		File moved = new File(activity.getFilesDir(), "data/save.db");
		assertEquals(8, moved.length());
		assertFalse(new File(external, "save.db").exists());
		assertTrue(new File(external, "notes.txt").exists());
		// rendererInit gets the APK path, the data folder with a trailing slash, the activity
		// class name and the market.
		assertTrue(Engine.calls(), Engine.calls().contains("rendererInit(\"" + activity.getApplicationInfo().sourceDir + "\", \""
				+ moved.getParent() + "/\", \"com.evtetec.WMWLite.WMWActivity\", \"google\")"));
	}

	private FMODAudioDevice audioDevice() throws Exception {
		Field field = WMWActivity.class.getDeclaredField("_audioDevice");
		field.setAccessible(true);
		return (FMODAudioDevice)field.get(activity);
	}

	/**
	 * Adds the activity and an ACTION_SEND filter that accepts any MIME type.
	 */
	private void installPostActivity(String packageName, String className) throws Exception {
		ComponentName component = new ComponentName(packageName, className);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("*/*");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	// the backend's log level lets analytics post; the queue is flushed every minute
	private String awaitReceived(String... methods) throws InterruptedException {
		// Up to 300 rounds; each round moves the clock a minute so the periodic flush runs. On
		// time-out it returns whatever arrived, so the failing assertion shows it.
		for (int i = 0; i < 300; i++) {
			String received = backend.received().toString();
			if (Arrays.stream(methods).allMatch(method -> received.contains("method=" + method))) {
				return received;
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		}
		return backend.received().toString();
	}

	private static MotionEvent touches(int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for (int i = 0; i < 2; i++) {
			// Pointer ids 0 and 1 match the indexes, so the ids in the expected touch calls are
			// the pointer indexes.
			properties[i].id = i;
		}
		coords[0].x = x0;
		coords[0].y = y0;
		coords[1].x = x1;
		coords[1].y = y1;
		// Builds a two-pointer event with both precisions set to 1 and no meta, button or edge
		// flags.
		return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
