/*
 * Drives WMWActivity's purchase paths and checks two records: the billing requests
 * MarketBillingStandIn received and the engine notices collected in Engine.calls(). setUp clears
 * WMWRenderer's two static start flags by reflection and resets PurchasingManager before building
 * the activity, so each test starts the engine as a fresh process would. It then binds the Google
 * Play billing component to the shared market object. Each test calls surfaceCreated before any
 * request, because that first creation reads the market from the manifest, and then idles the main
 * looper so queued replies reach the engine.
 */
package com.evtetec.WMWLite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.view.ViewGroup;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.evtetec.common.Constants;
import com.evtetec.common.WMWRenderer;
import com.evtetec.common.WMWView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.AnalyticsBackendStandIn;
import standin.Engine;
import standin.Gpu;
import standin.MarketBillingStandIn;

/** Purchases through the free app's activity: the engine's requests and the notices it gets back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as WMWActivityTest: one sandbox, so libwmw loads once
public class PurchaseTest {

	/**
	 * The SKU in double quotes, matching how Engine.calls() prints string arguments.
	 */
	private static final String CRANKY = "\"" + Constants.GOOGLE_IAP_CRANKY_SKU + "\"";
	/**
	 * Built with 0 as its second argument; the analytics test below expects that to leave only the
	 * log-level query posted.
	 */
	private final AnalyticsBackendStandIn backend = new AnalyticsBackendStandIn("YOUR_DMO_ANALYTICS_SECRET", 0);
	private final MarketBillingStandIn market = new MarketBillingStandIn();
	private ActivityController<WMWActivity> controller;
	private WMWActivity activity;

	@Before
	public void setUp() throws Exception {
		backend.start();
		// These fields are static, so they keep their values across tests in one sandbox; setting
		// them false lets surfaceCreated take the first-start path again.
		for (String name : new String[] {"_alreadyStarted", "_rendererInitialised"}) {
			Field field = WMWRenderer.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, false);
		}
		// PurchasingManager is used statically, so what setPaid or setUserId set in an earlier
		// test is reset here.
		PurchasingManager.reset();
		controller = Robolectric.buildActivity(WMWActivity.class).setup();
		activity = controller.get();
		// the host: Google Play's billing service
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", MarketBillingStandIn.class.getName()), market);
	}

	@After
	public void tearDown() {
		backend.stop();
		// The flag is static and shared by every test in the sandbox, so it is put back to true
		// after each one.
		Constants.GOOGLE_BUILD = true;
	}

	@Test
	public void googleSupportCheckRestoresAutomaticallyAndFindsPaidPurchase() {
		// The Cranky SKU counts as bought, so each restore is expected to report it.
		market.setPaid(Constants.GOOGLE_IAP_CRANKY_SKU);
		surfaceCreated();
		activity.requestRestore();
		idle();
		// The billing check is followed by one automatic restore and then the restore from
		// requestRestore; each restore gives one success notice with true.
		assertEquals(Arrays.asList("CHECK_BILLING_SUPPORTED", "RESTORE_TRANSACTIONS", "RESTORE_TRANSACTIONS"), market.requests());
		assertEquals("notifyIAPAvailability(true)\nnotifyPurchaseSuccess(" + CRANKY + ", true)\n"
				+ "notifyPurchaseSuccess(" + CRANKY + ", true)\n", Engine.calls());
		controller.pause().stop().destroy();
		// Destroying the activity is expected to unbind exactly one service connection.
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void googlePurchaseEndsUnpaidAndAnErrorTriesOneRestoreBeforeFailing() {
		surfaceCreated();
		activity.requestItemInfo(Constants.GOOGLE_IAP_CRANKY_SKU, "crankypack01");
		idle();
		activity.requestItemInfo("2206600", "levelpack02");
		market.answer(6); // RESULT_ERROR
		activity.requestPurchase(Constants.GOOGLE_IAP_CRANKY_SKU);
		idle();
		// Two purchase requests are expected: the unpaid one that ends in notifyPurchaseCancelled,
		// and the one answered with the error, which is followed by one restore before
		// notifyPurchaseFailed.
		assertEquals(Arrays.asList("CHECK_BILLING_SUPPORTED", "RESTORE_TRANSACTIONS", "REQUEST_PURCHASE 2206519",
				"REQUEST_PURCHASE 2206519", "RESTORE_TRANSACTIONS"), market.requests());
		assertEquals("notifyIAPAvailability(true)\nnotifyPurchaseCancelled(" + CRANKY + ")\n"
				+ "notifyProductInfo(\"2206600\", \"\", \"\")\nnotifyPurchaseFailed(" + CRANKY + ")\n", Engine.calls());
	}

	@Test
	public void amazonPurchaseFailsUnpaidSucceedsPaidAndUpdateWithoutUserFails() {
		// SKUMarket set to amazon before the first surface creation sends every request to
		// PurchasingManager, so the Google market records no requests.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.evtetec.WMWLite")
				.applicationInfo.metaData.putString("SKUMarket", "amazon");
		surfaceCreated();
		activity.requestItemInfo(Constants.AMAZON_IAP_CRANKY_SKU, "crankypack01");
		idle();
		PurchasingManager.setPaid(Constants.AMAZON_IAP_CRANKY_SKU);
		activity.requestPurchase(Constants.AMAZON_IAP_CRANKY_SKU);
		idle();
		activity.requestPurchase(Constants.AMAZON_IAP_CRANKY_SKU); // already entitled
		idle();
		activity.requestRestore();
		idle();
		PurchasingManager.setUserId(null);
		activity.requestRestore();
		idle();
		String sku = "\"" + Constants.AMAZON_IAP_CRANKY_SKU + "\"";
		// Expected order: the unpaid item info ends in a failure, both purchases after setPaid
		// succeed with false, the restore succeeds with true, and the restore with no user id
		// fails.
		assertEquals("notifyPurchaseFailed(" + sku + ")\nnotifyPurchaseSuccess(" + sku + ", false)\nnotifyPurchaseSuccess(" + sku
				+ ", false)\nnotifyPurchaseSuccess(" + sku + ", true)\nnotifyPurchaseFailed(" + sku + ")\n", Engine.calls());
		assertEquals(Arrays.asList(), market.requests());
	}

	@Test
	public void analyticsPostsNothingWhileBackendLogLevelIsZero() throws Exception {
		activity.logEvent("level_won", "");
		// The backend runs on its own thread; the sleeps around two minutes of looper time give
		// its replies and any flush time to arrive.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		Thread.sleep(300);
		assertEquals("get_log_level", backend.received().get(0).get("method"));
		assertEquals(1, backend.received().size());
	}

	// the renderer's first surface creation reads the market from the manifest and the engine starts
	private void surfaceCreated() {
		// The content view's first child is the game layout, and that layout's first child is the
		// WMWView.
		ViewGroup layout = (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		((WMWView)layout.getChildAt(0)).getRenderer().onSurfaceCreated(Gpu.gl(), null);
		// Engine.clear runs before the idle: start-up calls are dropped, but the notices the idle
		// delivers, such as notifyIAPAvailability(true), stay in the record.
		Engine.clear();
		idle();
	}

	private static void idle() {
		// Runs only the main-looper tasks already due, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
