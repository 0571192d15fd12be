/* Small working replacement for part of the Rentavik ad SDK: plays a Rentavik video ad in RentavikFullscreenActivity. */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.rentavik.lib.component.IRentavikAdaptorListener;
import com.rentavik.lib.network.request.SingleHostRequest;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

/**
 * Plays the video of the intent's "videoUrl" with the parameters that
 * RentavikVideoPlayerConfiguration keeps for it. The Close button comes
 * after "showCloseAfter" ms; a touch shows the controls for "hideCloseAfter" ms.
 */
final class VideoFullscreen implements RentavikFullscreenActivity.IFullscreenView,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "VideoFullscreen";
    private static final LoggerExt LOG = LoggerExt.getInstance();
    private static final String NETWORK_NAME = "rentavikVideo";
    static final Integer IMPLEMENTATION_ID = 2;
    static boolean sIsShowingVideoNow;

    private Activity mActivity;
    private String mVideoUrl;
    private VideoPlayerParams mParams;
    private VideoView mVideoView;
    private NoForwardMediaController mController;
    private ProgressBar mProgress;
    private int mHideCloseAfter;
    private final Handler mHandler = new Handler();

    @Override
    public View onCreate(Bundle savedInstanceState, Activity currentActivity) {
        mActivity = currentActivity;
        Intent intent = mActivity.getIntent();
        mVideoUrl = intent.getStringExtra("videoUrl");
        mHideCloseAfter = intent.getIntExtra("hideCloseAfter", 5000);
        mParams = RentavikVideoPlayerConfiguration.getVideoPlayerParams(mVideoUrl);

        FrameLayout layout = new FrameLayout(mActivity);
        mVideoView = new VideoView(mActivity);
        mController = new NoForwardMediaController(mActivity);
        mVideoView.setMediaController(mController);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setVideoPath(mVideoUrl);
        layout.addView(mVideoView, getAttachParameters());
        if (mParams == null || !mParams.mIsPrepared) {
            // streamed from the network: show progress until it can play
            mProgress = new ProgressBar(mActivity);
            layout.addView(mProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        final Button close = new Button(mActivity);
        close.setText("Close");
        close.setVisibility(View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
        layout.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                close.setVisibility(View.VISIBLE);
            }
        }, intent.getIntExtra("showCloseAfter", 4000));
        return layout;
    }

    private IRentavikAdaptorListener getAdaptorListener() {
        RentavikVideoAdaptor adaptor = mParams == null ? null : mParams.mComponent.get();
        return adaptor == null ? null : adaptor.getAdaptorListener();
    }

    /**
     * Calls the tracking urls of a point of the video.
     */
    private void callBack(String[] aUrls) {
        for (String url : aUrls == null ? new String[0] : aUrls) {
            new SingleHostRequest<Void>(url, TAG) {
                @Override
                protected String makeRequest() {
                    return Utils.request(getUri(), null);
                }
            }.execute(new Void[0]);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
        if (mParams != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callBack(mParams.mMiddleVideoCallback);
                }
            }, mVideoView.getDuration() / 2);
        }
        IRentavikAdaptorListener listener = getAdaptorListener();
        if (listener != null) {
            listener.didLoad(NETWORK_NAME, true);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mParams != null) {
            callBack(mParams.mEndVideoCallback);
        }
        mActivity.finish();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String cause = "Cannot play " + mVideoUrl + ", error " + what + "/" + extra;
        LOG.logError(TAG, cause);
        IRentavikAdaptorListener listener = getAdaptorListener();
        if (listener != null) {
            listener.failedToLoad(NETWORK_NAME, true, cause);
        }
        mActivity.finish();
        return true;
    }

    @Override
    public boolean onKey(Activity activity, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(Activity currentActivity, MotionEvent event) {
        mController.show(mHideCloseAfter);
        return true;
    }

    @Override
    public void onPause(Activity currentActivity) {
        mVideoView.pause();
    }

    @Override
    public void onResume(Activity currentActivity) {
        mVideoView.start();
    }

    @Override
    public void onDestroy(Activity currentActivity) {
        mHandler.removeCallbacksAndMessages(null);
        mVideoView.stopPlayback();
        RentavikVideoPlayerConfiguration.removeVideoPlayerParams(mVideoUrl);
        sIsShowingVideoNow = false;
    }

    @Override
    public ViewGroup.LayoutParams getAttachParameters() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);
    }
}
