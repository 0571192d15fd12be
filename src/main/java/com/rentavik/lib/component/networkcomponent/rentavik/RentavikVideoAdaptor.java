package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.activitylauncher.ActivtyLauncher;
import com.rentavik.lib.component.activitylauncher.IActivityLauncherSource;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.service.SdCardWatchingService;

import java.lang.ref.WeakReference;
import java.util.Map;

/*package*/ final class RentavikVideoAdaptor extends AbstractRentavikAdaptor {

    /** The NETWORK_NAME that is unique for this implementation. */
    private static final String NETWORK_NAME = "rentavikVideo";

    /** The url of video to view. */
    /*package*/ String mVideoUrl;
    /** This field holds the delay after which a Close button is shown. */
    private Integer mShowCloseAfter;

    /** The object that cares about video caching. */
    private VideoCache mVideoCache;
    /** The field to notify View that it is precached. */
    private boolean mPlayFromCache;

    /**
     * The Constructor.
     * @param aContext the Context
     * @param aViewId the view identifier
     */
    /*package*/ RentavikVideoAdaptor(Context aContext, final String aViewId) {
        super(aContext, aViewId);
        mTag = aViewId + " VideoAdaptor";
        SdCardWatchingService.startWatching(aContext);
        VideoCache.initCache(aContext);
        mVideoCache = VideoCache.getInstance();
    }

    /* (non-Javadoc)
     * @see com.rentavik.lib.component.networkcomponent.AbstractAdaptor#checkParameters(java.util.Map)
     */
    @Override
    protected void checkParameters(final Map<String, ?> aParams)
                    throws IllegalArgumentException {
        super.checkParameters(aParams);
        ResponseBean.ResponseData rData = getResponseData();
        mVideoUrl = rData.getVideoUrl();
        mShowCloseAfter = rData.getSkipButtonActivationTime();
        if (mShowCloseAfter == null) {
            mShowCloseAfter = 4000;
        }
        if (null == mVideoUrl || mVideoUrl.length() == 0) {
            throw new IllegalArgumentException("video url can not be null");
        }
    }

    /* (non-Javadoc)
     * @see com.rentavik.lib.component.IAdaptor#precacheAd()
     */
    @Override
    public View precacheAd() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.rentavik.lib.component.IAdaptor#getAdType()
     */
    @Override
    public IRentavikAdaptor.RentavikAdType getAdType() {
        return IRentavikAdaptor.RentavikAdType.INTERSTITIAL_AD_TYPE;
    }

    /**
     *
     * @return The NETWORK_NAME that is unique for this implementation.
     */
    @Override
    public String getNetworkName() {
        return NETWORK_NAME;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.rentavik.lib.component.IAdaptor#getNewAd()
     */
    @Override
    public View getNewAd() {
        String fileName = mVideoCache.hasFileInCache(mVideoUrl);
        boolean isPrepared = false;
        if (fileName != null) {
            mVideoUrl = fileName;
            isPrepared = true;
        }
        play(isPrepared);
        return null;
    }

    @Override
    public void precacheInterstitialAd() {
        getAdaptorListener().didLoad(NETWORK_NAME, true);
    }

    @Override
    public void showPrecachedInterstitialAd() {
        play(true);
    }

    private void play(boolean isPrecached) {
        mPlayFromCache = isPrecached;
        showActivity(getContext(), mTag, this);
    }

    private VideoPlayerParams createParametersObject(boolean aIsPrepared) {
        VideoPlayerParams result = 
            new VideoPlayerParams();
        result.mComponent = new WeakReference<RentavikVideoAdaptor>(this);
        result.mIsPrepared = aIsPrepared;
        ResponseBean.ResponseData rData = getResponseData();
        result.mMiddleVideoCallback = rData.getValidCbmArray();
        result.mEndVideoCallback = rData.getValidCbeArray();
        return result;
    }
    
    /* (non-Javadoc)
     * @see com.rentavik.lib.component.activitylauncher.IActivityLauncherSource#getIntent()
     */
    @Override
    public Intent getIntent() {
        Intent result = new Intent(getContext().getApplicationContext(), 
                        RentavikFullscreenActivity.class);
        result.putExtra("imlementationIdKey", 
        				VideoFullscreen.IMPLEMENTATION_ID);
        result.putExtra("videoUrl", mVideoUrl);
        result.putExtra("hideCloseAfter", 
                        5000);
        result.putExtra("showCloseAfter", mShowCloseAfter);
        result.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return result;
    }

    /* (non-Javadoc)
     * @see com.rentavik.lib.component.activitylauncher.IActivityLauncherSource#isAllowedToLaunch()
     */
    @Override
    public boolean isAllowedToLaunch() {
        return !VideoFullscreen.sIsShowingVideoNow;
    }

    /* (non-Javadoc)
     * @see com.rentavik.lib.component.activitylauncher.IActivityLauncherSource#beforeLaunch()
     */
    @Override
    public void beforeLaunch() {
        VideoFullscreen.sIsShowingVideoNow = true;
        VideoPlayerParams videoPlayerParams = 
            createParametersObject(mPlayFromCache);
        RentavikVideoPlayerConfiguration.setVideoPlayerParams(mVideoUrl,
                        videoPlayerParams);
    }

    /* (non-Javadoc)
     * @see com.rentavik.lib.component.activitylauncher.IActivityLauncherSource#onActivityNotFound(java.lang.String)
     */
    @Override
    public void onActivityNotFound(final String aClassName) {
        VideoFullscreen.sIsShowingVideoNow = false;
    }

    /**
     * Opens a new activity to play video.
     * This method should be used as workaround when view itself should decide
     * when to send didLoad or failedToLoad events.
     * So the decision when/where this method should be called is up to
     * outer component.
     * @param context the application context
     * @param aUrl the url of video
     * @param aParams the parameters for the video player
     * @param aLogTag the tag for logging purposes
     * @return true if the activity is shown.
     */
    /*package*/ static boolean showActivity(Context context, String aUrl,
                    VideoPlayerParams aParams, String aLogTag) {
        boolean result = true;
        try {
            VideoFullscreen.sIsShowingVideoNow = true;
            RentavikVideoPlayerConfiguration.setVideoPlayerParams(aUrl, aParams);
            Intent intent = new Intent(context.getApplicationContext(), 
                            RentavikFullscreenActivity.class);
            intent.putExtra("imlementationIdKey", 
            				VideoFullscreen.IMPLEMENTATION_ID);
            intent.putExtra("videoUrl", aUrl);
            intent.putExtra("hideCloseAfter", 
                            5000);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            VideoFullscreen.sIsShowingVideoNow = false;
            LOG.logError(aLogTag, "Cannot load Rentavik video player. "
                            + "Did you add com.rentavik.lib.component."
                            + "networkcomponent.rentavik.RentavikFullscreenActivity "
                            + "activity to your manifest file?");
            result = false;
        }
    return result;
    }
    
    /**
     * Opens a new activity to play video. 
     * This method should be used as workaround when view itself should decide
     * when to send didLoad or failedToLoad events.
     * So the decision when/where this method should be called is up to
     * outer component.
     * @param context the application context
     * @param aLogTag the tag for logging purposes
     * @param launchSource the source of the activity launch
     */
    static void showActivity(Context context, String aLogTag,
        IActivityLauncherSource launchSource) {
        new ActivtyLauncher(launchSource, context)
        .setNetworkName(NETWORK_NAME)
        .setTag(aLogTag).launchActivity();
    }
    
    @Override
    public boolean supports(String aAction) {
        boolean result = true;
        String fileName = mVideoCache.hasFileInCache(mVideoUrl);
        if (fileName == null) {
            if (aAction.equals(IRentavikAdaptor.AdaptorAction.PRECACHE_INTERSTITIAL.getCode())) {
                mVideoCache.cacheVideo(mVideoUrl);
                result = false;
            }
        } else {
            mVideoUrl = fileName;
        }
        return result;
    }


}
