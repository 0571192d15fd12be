/* Small working replacement for part of the Rentavik ad SDK: starts the fullscreen activity of an ad. */
package com.rentavik.lib.component.activitylauncher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.rentavik.lib.util.LoggerExt;

public class ActivtyLauncher {
    private static final LoggerExt LOG = LoggerExt.getInstance();

    private final IActivityLauncherSource mSource;
    private final Context mContext;
    private String mNetworkName;
    private String mTag = "ActivtyLauncher";

    public ActivtyLauncher(IActivityLauncherSource aSource, Context aContext) {
        mSource = aSource;
        mContext = aContext;
    }

    public ActivtyLauncher setNetworkName(String aNetworkName) {
        mNetworkName = aNetworkName;
        return this;
    }

    public ActivtyLauncher setTag(String aTag) {
        mTag = aTag;
        return this;
    }

    /**
     * Starts the source's activity unless the source refuses.
     */
    public void launchActivity() {
        if (!mSource.isAllowedToLaunch()) {
            LOG.logInfo(mTag, "A fullscreen {0} ad is showing already.", mNetworkName);
            return;
        }
        mSource.beforeLaunch();
        Intent intent = mSource.getIntent();
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String className = intent.getComponent().getClassName();
            LOG.logError(mTag, "Cannot show {0} ad: is {1} in the manifest?", mNetworkName, className);
            mSource.onActivityNotFound(className);
        }
    }
}
