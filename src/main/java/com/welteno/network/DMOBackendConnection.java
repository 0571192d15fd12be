package com.welteno.network;

import com.welteno.mocha.NSDictionary;
import com.welteno.mocha.NSMutableDictionary;
import com.welteno.mocha.NSObject;
import com.welteno.mocha.NSString;
import com.welteno.mocha.NSURL;

import java.util.TreeSet;
import java.util.UUID;

/**
 * Calls the methods of a backend at one URL: each call is a POST of its parameters with method, timestamp (seconds),
 * app_key and sig (the MD5 of the secret followed by the other parameters as name=value in name order).
 */
public class DMOBackendConnection extends NSObject {
	private NSURL url;
	private String appKey;
	private String secret;
	private String sessionID;
	private final Analytics analytics = new Analytics();

	public DMOBackendConnection initWithURLKeyAndSecret(NSURL url, String appKey, String secret) {
		this.url = url;
		this.appKey = appKey;
		this.secret = secret;
		this.sessionID = NSString.MD5Hash(UUID.randomUUID().toString());
		return this;
	}

	public String sessionID() {
		return sessionID;
	}

	public Analytics analytics() {
		return analytics;
	}

	public DMOBackendResponse _callRemoteMethodWithParameters(String method, NSDictionary params) {
		NSMutableDictionary allParams = new NSMutableDictionary(params);
		allParams.setObjectForKey(method, "method");
		allParams.setObjectForKey(Long.valueOf(System.currentTimeMillis() / 1000), "timestamp");
		allParams.setObjectForKey(appKey, "app_key");
		allParams.setObjectForKey(signature(allParams), "sig");
		return new DMOBackendResponse(url, allParams);
	}

	private String signature(NSDictionary params) {
		StringBuilder text = new StringBuilder(secret);
		for (String key : new TreeSet<String>(params.keySet())) {
			text.append(key).append('=').append(params.objectForKey(key));
		}
		return NSString.MD5Hash(text.toString());
	}

	/**
	 * The analytics calls: an app state with the system info, or an event with its context (a JSON string).
	 */
	public class Analytics {
		public DMOBackendResponse callInitialAnalyticsRemoteMethodWithParameters(String appState, NSDictionary sysInfo) {
			return _callRemoteMethodWithParameters(appState, sysInfo);
		}

		public DMOBackendResponse callAnalyticsRemoteMethodWithContext(String eventName, String context) {
			return _callRemoteMethodWithParameters(eventName, NSDictionary.dictionaryWithObjectsAndKeys(context, "context", null));
		}
	}
}
