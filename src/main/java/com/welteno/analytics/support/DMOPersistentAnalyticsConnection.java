/*
 * Queues analytics requests made through a backend connection and keeps each one until the backend
 * reports success. The analyticsStart, analyticsEvent, analyticsEventWithContext and analyticsEnd
 * methods each build a DMOBackendResponse and add it to mOutboundQueue. When canPost is true they
 * also register _handleReturnResponse as the response's return callback. flushQueue registers that
 * callback again for every queued response, and _handleReturnResponse removes a response from the
 * queue only when it reports ok(). initWithBackendConnection must run before any analytics call,
 * because it sets the backend connection, the session ID and the queue, and stores the shared
 * instance.
 */
package com.welteno.analytics.support;

import android.util.Log;

import com.welteno.analytics.DMOAnalytics;
import com.welteno.mocha.NSBundle;
import com.welteno.mocha.NSDictionary;
import com.welteno.mocha.NSError;
import com.welteno.mocha.NSFileManager;
import com.welteno.mocha.NSMutableArray;
import com.welteno.mocha.NSObject;
import com.welteno.mocha.NSTimer;
import com.welteno.mocha.support.Out;
import com.welteno.mocha.support.PathUtils;
import com.welteno.mocha.support.Selector;
import com.welteno.mocha.support.SelectorTarget;
import com.welteno.mocha.support.Support;
import com.welteno.mocha.support.UIDevice;
import com.welteno.network.DMOBackendConnection;
import com.welteno.network.DMOBackendResponse;

// warning - restoreQueue/saveQueue not currently implemented
public class DMOPersistentAnalyticsConnection extends NSObject {
	/**
	 * Read once from the backend connection in initWithBackendConnection and sent as
	 * "session_hash" in analyticsStart.
	 */
	private String mSessionID;
    private DMOBackendConnection backendConnection;
    /**
     * Holds responses that are not yet confirmed ok, in the order they were added, with duplicates
     * by method and timestamp left out.
     */
    private NSMutableArray mOutboundQueue;
    /**
     * Set by initWithBackendConnection, so a later init with another backend connection replaces
     * it.
     */
    private static DMOPersistentAnalyticsConnection sSharedAnalyticsConnection = null;

    // By default, the game must explicitly call setCanPost(true) once it knows analytics posting is enabled/consented,
    // otherwise the analytics system must queue up analytics and wait.
     private boolean canPost;

    /**
     * Static, so it is shared by every instance: only the first analyticsEnd call in the process
     * sends anything.
     */
    private static boolean firstTime = true;
    
    /**
     * Returns the instance last stored by initWithBackendConnection, and creates one through init
     * only when none has been stored yet.
     */
    static DMOPersistentAnalyticsConnection sharedAnalyticsConnection() {
        if(sSharedAnalyticsConnection == null) {
           sSharedAnalyticsConnection = new DMOPersistentAnalyticsConnection().init();
        }
        
        return sSharedAnalyticsConnection;
    }
    
    public DMOPersistentAnalyticsConnection initWithBackendConnection(DMOBackendConnection bconn) {
    	if (bconn == null) {
            throw new IllegalStateException("FAIL: initWithBackendConnection: called with a nil parameter!");
    	}
    	backendConnection = bconn;
    	mSessionID = backendConnection.sessionID();
    	// Starts empty; restoreQueue is then called to fill it.
    	mOutboundQueue = NSMutableArray.mutableArrayWithCapacity(0);
    	restoreQueue();
    	sSharedAnalyticsConnection = this;
    	return this;
    }

    private DMOPersistentAnalyticsConnection init() {
        return this.initWithBackendConnection(null);
    }
    
    boolean canPost() {
        return canPost;
    }
    
    /**
     * Setting this to true does not send responses already queued; they get their callback only on
     * the next flushQueue or timedQueueFlush.
     */
    public void setCanPost(boolean canPost){
        this.canPost = canPost;
    }
    
    static String cacheRootDirectory = null;
    private String cacheDirectory() {
		if (cacheRootDirectory != null) {
			return cacheRootDirectory;
		}
			
		cacheRootDirectory = Support.getInternalCacheDir("analytics");
		NSFileManager.defaultManager().createDirectoryAtPath(cacheRootDirectory);
		return cacheRootDirectory;
    }

	private static String fPath = null;

	private String persistentAnalyticsFilePath() {
		if (fPath != null) {
			return fPath;
		}
		
		fPath = PathUtils.combine(this.cacheDirectory(), "analyticsQueue.plist");
        return fPath;
    }

    private void removePersistentAnalyticsFile() {
        Out<NSError> error = new Out<NSError>();
        String path = this.persistentAnalyticsFilePath();
        NSFileManager.defaultManager().removeItemAtPathAndError(path, error);
        if(error.hasValue()) {
            Log.e(getLogPrefix(), "Error removing persistent analytics queue file at path " + path);
        }
    }
    
    public void saveQueue() {
    }

    public void restoreQueue() {
    }
    
    /**
     * Timer callback reached by selector; the timer argument is not used, and it simply runs
     * flushQueue.
     */
    @SelectorTarget
    public void timedQueueFlush(NSTimer theTimer) {
    	flushQueue();
    }
    
    public void flushQueue() {
        // While posting is off this does nothing, and the queue keeps growing as analytics calls
        // are made.
        if (canPost) {
        	int count = mOutboundQueue.count();
	    	
	    	if (count > 0) {
	            for (Object queued : mOutboundQueue) {
	            	DMOBackendResponse response = (DMOBackendResponse)queued;
	            	// Each queued response gets _handleReturnResponse as its callback, so
	            	// responses that succeed are removed from the queue when they return.
	            	response.returnTargetAndAction(this, new Selector("_handleReturnResponse"));
	            }
	    	}
        }
    }
    
    /**
     * Adds the response unless the queue already holds one whose params have an equal "method" and
     * an equal "timestamp"; for example, a second "event" request with the same timestamp as one
     * already queued is not added.
     */
    private void _addResponseToOutboundQueue(DMOBackendResponse response) {
    	NSDictionary params = response._params();
    	boolean shouldAdd = true;
    	
		for (Object queued : mOutboundQueue) {
			DMOBackendResponse queuedResponse = (DMOBackendResponse)queued;
			NSDictionary queuedParams = queuedResponse._params();

			if (params.objectForKey("method").equals(queuedParams.objectForKey("method")) && params.objectForKey("timestamp").equals(queuedParams.objectForKey("timestamp"))) {
                shouldAdd = false;
                break;
            }
		}
		
		if (shouldAdd) {
			mOutboundQueue.addObject(response);
		}

        // Logs the whole queue after every add attempt, including when the response was a
        // duplicate and was not added.
        Log.d(getLogPrefix(), "outbound queue: " + mOutboundQueue);
    }
    
    /**
     * Callback for every response; failed responses stay queued for the next flush, and successful
     * ones are removed.
     */
    @SelectorTarget
    public void _handleReturnResponse(Object result) {
    	DMOBackendResponse response = (DMOBackendResponse)result;
        if (response.ok()) {
    	    // indexOfObject finds the first queued element equal to the response, and gives -1
    	    // when a duplicate was never queued or the response was already removed, so the guard
    	    // skips the removal.
    	    int idx = mOutboundQueue.indexOfObject(response);
    	    if (idx != -1) {
        		mOutboundQueue.removeObjectAtIndex(idx);
    	    }
        }
    }
    
    /**
     * Sends the opening analytics call with device and app details, taken from the custom bundle
     * settings when DMOAnalytics enables them, otherwise from Info.plist.
     */
    public DMOBackendResponse analyticsStart(String appState) {
        String versionString = DMOAnalytics.tapalyticsVersionNumber.toString();
        String bundleVersion;
        Object customBundleID;
        if (DMOAnalytics.sharedAnalyticsManager().useCustomBundleInfo()) {
            bundleVersion = DMOAnalytics.sharedAnalyticsManager().getCustomBundleVersion();
            customBundleID = DMOAnalytics.sharedAnalyticsManager().getCustomBundleID();
        } else {
            bundleVersion = (String) NSBundle.mainBundle().infoDictionary().objectForKey("CFBundleVersion");
            customBundleID = NSBundle.mainBundle().bundleIdentifier();
        }
        // Values come before their keys, and the trailing null makes the odd argument count
        // allowed; any pair whose value is null, such as a missing bundle ID, is left out of
        // sysInfo.
        NSDictionary sysInfo = NSDictionary.dictionaryWithObjectsAndKeys(bundleVersion, "app_version",
                                                            versionString, "DMOLibVersion",
                                                            customBundleID, "bundle_id",
                                                            UIDevice.currentDevice.getModel(), "model",
                                                            UIDevice.currentDevice.getSystemVersion(), "os_version",
                                                            "Android", "os_type",
                                                            UIDevice.currentDevice.machineIdentifier(), "machine", mSessionID, "session_hash", null);
    	DMOBackendResponse response = backendConnection.analytics().callInitialAnalyticsRemoteMethodWithParameters(appState, sysInfo);
        // The callback is set before the response is queued, so a response made while posting is
        // off gets it only from a later flushQueue.
        if (canPost) {
            response.returnTargetAndAction(this, new Selector("_handleReturnResponse"));
        }
    	this._addResponseToOutboundQueue(response);
        return response;
    }
    
    public DMOBackendResponse analyticsEvent(String eventDescription) {
    	DMOBackendResponse response = backendConnection.analytics().callAnalyticsRemoteMethodWithContext(eventDescription, null);
        if (canPost) {
            response.returnTargetAndAction(this, new Selector("_handleReturnResponse"));
        }
    	this._addResponseToOutboundQueue(response);
        return response;
    }
    
    public DMOBackendResponse analyticsEventWithContext(String eventDescription, NSDictionary context) {
    	// The context dictionary is turned into a JSON-style string before it is passed on; a null
    	// context gives an empty string.
    	DMOBackendResponse response = backendConnection.analytics().callAnalyticsRemoteMethodWithContext(eventDescription, NSDictionary.JSONStringFromDictionary(context));
        if (canPost) {
            response.returnTargetAndAction(this, new Selector("_handleReturnResponse"));
        }
    	this._addResponseToOutboundQueue(response);
        return response;
    }
    
    /**
     * Returns null on every call after the first, and then nothing is sent or queued.
     */
    public DMOBackendResponse analyticsEnd(String appState) {
    	DMOBackendResponse response = null;

    	if (firstTime) {
        	firstTime = false;
        	response = backendConnection.analytics().callAnalyticsRemoteMethodWithContext(appState, null);
            if (canPost) {
                response.returnTargetAndAction(this, new Selector("_handleReturnResponse"));
            }
        	this._addResponseToOutboundQueue(response);
    	}
		
        return response;
    }
}
