/*
 * Wraps the DMOAnalytics library behind static calls: initialize builds and configures a manager,
 * and every other method reaches the library's shared manager. Each lifecycle logger posts its
 * work to the UI thread of the activity stored by initialize, so initialize must run before any of
 * them. The lifecycle loggers wrap a named notification around the shared manager and pass it to
 * the matching handler. logEvent instead calls the manager directly on the caller's thread, with
 * or without a JSON context.
 */
package com.evtetec.DMO;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.welteno.analytics.DMOAnalytics;
import com.welteno.mocha.NSDictionary;
import com.welteno.mocha.NSNotification;
import com.welteno.mocha.NSURL;
import com.welteno.mocha.support.Selector;
import com.welteno.network.DMOBackendConnection;
import com.welteno.network.DMOBackendResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DMOAnalyticsEngine {
	public final static String AnalyticsLogLevelURL = "http://apps.example/misc/analytics/get_log_level";
	/**
	 * Set only by initialize and read by every lifecycle logger, which needs it to be non-null.
	 */
	private static Activity _activity;
	
	public static void initialize(Activity activity, final String appKey, final String secret) {
		_activity = activity;
    	
        // The DMOAnalytics EntryPoint should be set here.
        DMOAnalytics manager = new DMOAnalytics(appKey, secret, activity);
        
        // Disallow network use for analytics.
        manager.setCanUseNetwork(false);
        
        // Restrict tracking.
        manager.setRestrictedTracking(true);
        
        // Report the package name and version as the bundle info.
        PackageManager pm = _activity.getPackageManager();
        // A missing package only logs an error, and setup goes on without custom bundle info.
        try {
		    PackageInfo pInfo = pm.getPackageInfo(_activity.getPackageName(), 0);
		    manager.setCustomBundleInfo(_activity.getPackageName(), pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		    Log.e("Analytics", "DMOAnalyticsEngine.initialize() - package name not found");
		} 
        
        // Fetch the log level from the backend on the UI thread.
        _activity.runOnUiThread(new Runnable() {
        // Opens a backend connection to the log-level URL, signed with the same key and secret. It
        // calls the remote get_log_level method with no parameters and asks the response to
        // deliver its result to the activity through a selector named _analyticsCallBack.
        public void run() {
            DMOBackendConnection connection = new DMOBackendConnection();
	        connection.initWithURLKeyAndSecret(NSURL.URLWithString(AnalyticsLogLevelURL), appKey, secret);
	        DMOBackendResponse response = connection._callRemoteMethodWithParameters("get_log_level", null);  
	        response.returnTargetAndAction(_activity, new Selector("_analyticsCallBack"));
        }});
        
        // Enable debug logging.
        manager.setDebugLogging(true);
	}
	
	public static void logApplicationOnStart() {
		_activity.runOnUiThread(new Runnable() {
	        public void run() {
				DMOAnalytics sharedAnalyticsManager = DMOAnalytics.sharedAnalyticsManager();
				
			    NSNotification notification = NSNotification.notificationWithNameAndObject("DMOAnalytics App Start", sharedAnalyticsManager);
				sharedAnalyticsManager.appStartNotification(notification);
			}
		});
	}
	 
	public static void logApplicationOnFinish() {
		_activity.runOnUiThread(new Runnable() {
	        public void run() {
	        	DMOAnalytics sharedAnalyticsManager = DMOAnalytics.sharedAnalyticsManager();
				
			    NSNotification notification = NSNotification.notificationWithNameAndObject("DMOAnalytics App Quit", sharedAnalyticsManager);
				sharedAnalyticsManager.appQuitNotification(notification);
			}
		});
	}
	
	/**
	 * Pause is reported to the library as moving to the background, and resume below as returning
	 * to the foreground.
	 */
	public static void logApplicationOnPause() {
		_activity.runOnUiThread(new Runnable() {
	        public void run() {
	        	DMOAnalytics sharedAnalyticsManager = DMOAnalytics.sharedAnalyticsManager();
				
			    NSNotification notification = NSNotification.notificationWithNameAndObject("DMOAnalytics App Pause", sharedAnalyticsManager);
				sharedAnalyticsManager.appBackgroundNotification(notification);
			}
		});
	}
	 
	public static void logApplicationOnResume() {
		_activity.runOnUiThread(new Runnable() {
	        public void run() {
	        	DMOAnalytics sharedAnalyticsManager = DMOAnalytics.sharedAnalyticsManager();
				
			    NSNotification notification = NSNotification.notificationWithNameAndObject("DMOAnalytics App Resume", sharedAnalyticsManager);
				sharedAnalyticsManager.appForegroundNotification(notification);
			}
		});
	}
	
	public static void logEvent(String eventName, String contextInfo) {
		DMOAnalytics analyticsManager = DMOAnalytics.sharedAnalyticsManager();
		
		// contextInfo must be non-null, and an empty string logs the bare event name.
		if (contextInfo.length() == 0) {
			analyticsManager.logAnalyticsEvent(eventName);
		}
		else {
			// Any other value must parse as a JSON object, e.g. {"level":3}, which becomes an
			// NSDictionary logged as the event's context. Malformed JSON only prints the stack
			// trace, and the event is dropped.
			try {
				JSONObject jsonObject = new JSONObject(contextInfo);
				NSDictionary context = NSDictionary.dictionaryFromJSON(jsonObject);
	        	analyticsManager.logAnalyticsEventWithContext(eventName, context);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
