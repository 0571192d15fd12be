package com.evtetec.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.evtetec.DMO.DMOAnalyticsEngine;
import com.evtetec.amazon.billing.WMWAmazonPurchaseHandler;
import com.evtetec.billing.WMWPurchaseHandler;
import com.welteno.analytics.DMOAnalytics;
import com.welteno.mocha.support.SelectorTarget;
import com.welteno.network.DMOBackendResponse;

import java.io.File;

public class BaseActivity extends Activity {

	private static final String TAG = "WMWJava";
	private static final String DMO_ANALYTICS_APP_KEY = "YOUR_DMO_ANALYTICS_APP_KEY";
	private static final String DMO_ANALYTICS_SECRET = "YOUR_DMO_ANALYTICS_SECRET";
	private static final String PREFS_CONNECTIONS = "connections";

	protected WMWView _view;

	// values from the manifest
	protected String UPSELL_LINK;
	protected String RATE_LINK;
	protected String APP_INFO;
	protected String APP_VERSION;
	protected String BUILD_INFO;

	// purchases go through the handler of the build's market, one of these two (see createPurchaseHandler)
	private WMWPurchaseHandler _googlePurchases;
	private WMWAmazonPurchaseHandler _amazonPurchases;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DMOAnalyticsEngine.initialize(this, DMO_ANALYTICS_APP_KEY, DMO_ANALYTICS_SECRET);
		DMOAnalyticsEngine.logApplicationOnStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		DMOAnalyticsEngine.logApplicationOnResume();
		if (_googlePurchases != null) {
			_googlePurchases.enabled();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		DMOAnalyticsEngine.logApplicationOnPause();
		if (_googlePurchases != null) {
			_googlePurchases.disabled();
		}
	}

	@Override
	protected void onDestroy() {
		DMOAnalyticsEngine.logApplicationOnFinish();
		if (_googlePurchases != null) {
			_googlePurchases.cleanup();
		}
		super.onDestroy();
	}

	// the analytics backend's answer to the log level request made by DMOAnalyticsEngine.initialize: above 0, analytics
	// may post; at 0 network use stays off, as initialize leaves it
	@SelectorTarget
	public void _analyticsCallBack(Object result) {
		DMOBackendResponse response = (DMOBackendResponse)result;
		if (response.ok()) {
			int logLevel = ((Number)response.result().objectForKey("log_level")).intValue();
			DMOAnalytics.sharedAnalyticsManager().setCanUseNetwork(logLevel > 0);
			Log.i(TAG, "Analytics log level: " + logLevel);
		}
	}

	/**
	 * Makes the purchase handler for the build's market, on the UI thread. The market (Constants.GOOGLE_BUILD) is
	 * known once WMWRenderer's first surface creation has read SKUMarket from the manifest, so WMWRenderer calls this
	 * (on the GL thread) at the end of each surface creation; the activity's first call makes the handler. The Google
	 * handler checks at once whether billing is supported, and the engine hears of it (notifyIAPAvailability).
	 */
	public void createPurchaseHandler() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_googlePurchases != null || _amazonPurchases != null) {
					return;
				}
				if (Constants.GOOGLE_BUILD) {
					_googlePurchases = new WMWPurchaseHandler(BaseActivity.this, new Handler());
				} else {
					_amazonPurchases = new WMWAmazonPurchaseHandler(BaseActivity.this, new Handler());
				}
			}
		});
	}

	// the engine's purchase requests, after the renderer's init; each answer ends in one of the notices below
	public void requestItemInfo(final String itemId, final String itemName) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_googlePurchases != null) {
					_googlePurchases.requestItemInfo(itemId, itemName);
				} else {
					_amazonPurchases.requestItemInfo(itemId, itemName);
				}
			}
		});
	}

	public void requestPurchase(final String itemId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_googlePurchases != null) {
					_googlePurchases.requestPurchase(itemId);
				} else {
					_amazonPurchases.requestPurchase(itemId);
				}
			}
		});
	}

	public void requestRestore() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_googlePurchases != null) {
					_googlePurchases.requestRestore();
				} else {
					_amazonPurchases.requestPurchaseUpdate();
				}
			}
		});
	}

	// notices to the game engine (libwmw)
	public native void onGameResume();
	public native void onGamePause();
	public native void onRegainedFocus();
	public native void onLostFocus();
	public native void backKeyPressed();
	public native void notifyIAPAvailability(boolean available);
	public native void notifyPurchaseSuccess(String itemId, boolean restored);
	public native void notifyPurchaseCancelled(String itemId);
	public native void notifyPurchaseFailed(String itemId);
	public native void notifyProductInfo(String itemId, String price, String title);
	public native void notifyProductInfoFailed(String itemId);
	public native void notifyFacebookLoggedIn(boolean loggedIn);
	public native void notifyTwitterLoggedIn(boolean loggedIn);

	/**
	 * Starts the target's post activity with the title, the message and the captured screenshot where it exists.
	 */
	public void share(Context context, Constants.shareTarget target, String title, String message) {
		String postActivity = (target == Constants.shareTarget.FACEBOOK) ? Constants.FACEBOOK_POST_ACTIVITY : Constants.TWITTER_POST_ACTIVITY;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		File screenshot = new File(Environment.getExternalStorageDirectory().getPath() + "/screenshot.png");
		if (screenshot.exists()) {
			intent.setType("image/png");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(screenshot));
		} else {
			intent.setType("text/plain");
		}

		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
			if (info.activityInfo.name.equals(postActivity)) {
				intent.setClassName(info.activityInfo.packageName, postActivity);
				context.startActivity(intent);
				setConnected(context, target, true);
				return;
			}
		}
		Log.w(TAG, "Cannot share to " + target + ": " + postActivity + " is not installed");
	}

	// a connection is known once the app has posted through it, until it is logged out
	public boolean facebookIsLoggedIn(Activity activity) {
		return activity.getSharedPreferences(PREFS_CONNECTIONS, MODE_PRIVATE).getBoolean(Constants.shareTarget.FACEBOOK.name(), false);
	}

	public boolean twitterIsLoggedIn(Activity activity) {
		return activity.getSharedPreferences(PREFS_CONNECTIONS, MODE_PRIVATE).getBoolean(Constants.shareTarget.TWITTER.name(), false);
	}

	public void logoutConnection(Activity activity, Constants.shareTarget target) {
		setConnected(activity, target, false);
		if (target == Constants.shareTarget.FACEBOOK) {
			notifyFacebookLoggedIn(false);
		} else {
			notifyTwitterLoggedIn(false);
		}
	}

	private void setConnected(Context context, Constants.shareTarget target, boolean connected) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_CONNECTIONS, MODE_PRIVATE).edit();
		editor.putBoolean(target.name(), connected);
		editor.commit();
	}
}
