/*
 * Builds one backend connection from the app key and secret, wraps it in a persistent connection
 * that holds the logged entries, and schedules a repeating timer that calls timedQueueFlush on it.
 * Each lifecycle notification and logged event becomes a named entry on that connection, and
 * setCanUseNetwork decides whether it may post. The constructor registers the new instance as the
 * shared manager, which the static getter returns.
 */
package com.welteno.analytics;

import android.content.Context;
import android.util.Log;

import com.welteno.analytics.support.DMOPersistentAnalyticsConnection;
import com.welteno.mocha.NSDictionary;
import com.welteno.mocha.NSNotification;
import com.welteno.mocha.NSObject;
import com.welteno.mocha.NSTimer;
import com.welteno.mocha.NSURL;
import com.welteno.mocha.support.Selector;
import com.welteno.mocha.support.Support;
import com.welteno.network.DMOBackendConnection;

/**
 * The analytics manager: app states and events go to the persistent connection, which queues them and posts them to the
 * analytics backend when network use is allowed (the queue is flushed every QueueFlushInterval seconds).
 */
public class DMOAnalytics extends NSObject {
	public static final Double tapalyticsVersionNumber = Double.valueOf(1.0);
	private static final String AnalyticsURL = "https://apps.example/misc/analytics/log";
	private static final double QueueFlushInterval = 60;
	/**
	 * Null until the first constructor runs; each later construction replaces it.
	 */
	private static DMOAnalytics sSharedAnalyticsManager = null;

	public static DMOAnalytics sharedAnalyticsManager() {
		return sSharedAnalyticsManager;
	}

	private final DMOPersistentAnalyticsConnection persistentConnection;
	// Only kept: nothing that identifies the user or the device is sent, so there is nothing more to restrict.
	private boolean restrictedTracking;
	private boolean useCustomBundleInfo;
	private String customBundleID;
	private String customBundleVersion;
	private boolean debugLogging;

	public DMOAnalytics(String appKey, String secret, Context context) {
		Support.setContext(context);
		DMOBackendConnection backendConnection = new DMOBackendConnection().initWithURLKeyAndSecret(NSURL.URLWithString(AnalyticsURL), appKey, secret);
		persistentConnection = new DMOPersistentAnalyticsConnection().initWithBackendConnection(backendConnection);
		// With repeats true, the flush recurs every QueueFlushInterval (60) seconds regardless of
		// how often events are logged.
		NSTimer.scheduledTimerWithTimeIntervalTargetSelectorRepeats(QueueFlushInterval, persistentConnection, new Selector("timedQueueFlush"), true);
		// Assigned last, so the shared manager is only published once its connection and timer
		// exist.
		sSharedAnalyticsManager = this;
	}

	/**
	 * Goes straight to the persistent connection; BaseActivity turns it on when the backend's log
	 * level is above 0.
	 */
	public void setCanUseNetwork(boolean canUseNetwork) {
		persistentConnection.setCanPost(canUseNetwork);
	}

	public void setRestrictedTracking(boolean restrictedTracking) {
		this.restrictedTracking = restrictedTracking;
	}

	public void setCustomBundleInfo(String bundleID, String bundleVersion) {
		customBundleID = bundleID;
		customBundleVersion = bundleVersion;
		// Set only here, so getCustomBundleID and getCustomBundleVersion give null until this is
		// called.
		useCustomBundleInfo = true;
	}

	public boolean useCustomBundleInfo() {
		return useCustomBundleInfo;
	}

	public String getCustomBundleID() {
		return customBundleID;
	}

	public String getCustomBundleVersion() {
		return customBundleVersion;
	}

	public void setDebugLogging(boolean debugLogging) {
		this.debugLogging = debugLogging;
	}

	/**
	 * Logs under the class's simple name, and only after setDebugLogging(true).
	 */
	private void debugLog(String message) {
		if (debugLogging) {
			Log.d(getLogPrefix(), message);
		}
	}

	public void appStartNotification(NSNotification notification) {
		debugLog(notification.name());
		// Start and end go through their own connection calls, while background and foreground are
		// logged as plain events.
		persistentConnection.analyticsStart("app_start");
	}

	public void appQuitNotification(NSNotification notification) {
		debugLog(notification.name());
		persistentConnection.analyticsEnd("app_end");
	}

	public void appBackgroundNotification(NSNotification notification) {
		debugLog(notification.name());
		persistentConnection.analyticsEvent("app_background");
	}

	public void appForegroundNotification(NSNotification notification) {
		debugLog(notification.name());
		persistentConnection.analyticsEvent("app_foreground");
	}

	public void logAnalyticsEvent(String eventName) {
		debugLog("event " + eventName);
		persistentConnection.analyticsEvent(eventName);
	}

	public void logAnalyticsEventWithContext(String eventName, NSDictionary context) {
		debugLog("event " + eventName + " " + context);
		persistentConnection.analyticsEventWithContext(eventName, context);
	}
}
