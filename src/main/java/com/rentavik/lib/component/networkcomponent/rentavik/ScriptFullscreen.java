/*
 * Shows HTML content, or a page fetched by POST, in a full-screen WebView inside a host activity,
 * and finishes that activity when a timer runs out, when page script asks, or when loading fails.
 * onCreate takes the adaptor from a static slot, reads the intent extras, builds the WebView and
 * starts the close timer. WebClient reports the first finished load or a load error to the adaptor
 * listener. ChromeClient swaps the WebView for the page's full-screen video view, and the back key
 * swaps it back. The static flags are shared by every instance, and onPause and onResume cancel
 * and restart the timer.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.rentavik.lib.component.IRentavikAdaptorListener;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

/**
 * Activity for Rentavik html content
 */
final class ScriptFullscreen implements RentavikFullscreenActivity.IFullscreenView, IJsBridge {
    private static final String SCRIPT_INTERFACE_NAME = "ScriptActivity";
    private static final String TAG = "ScriptFullscreen";
    private static final LoggerExt LOG = LoggerExt.getInstance();
    static final Integer IMPLEMENTATION_ID = 1;
    /**
     * Static, so it is shared across instances; it is set while ChromeClient shows a custom video
     * view, and onDestroy clears it.
     */
    static boolean sHtmlVideoIsPlaying;
    static boolean sIsShowing;
    RentavikScriptAdaptor mAdaptor;
    Activity mActivity;
    FrameLayout mLayout;
    WebView mWebView;
    private WebClient mClient;
    private ChromeClient mChromeClient;
    private String mHtmlContent;
    private Handler mHandler;
    private Runnable mCloseRunnable;
    private int mShowtime;
    private String mPageUrl;
    private String mDataToPost;

    @Override
    public View onCreate(Bundle savedInstanceState, Activity currentActivity) {
        mActivity = currentActivity;

        if (RentavikScriptAdaptor.sScriptAdaptor != null) {
            mAdaptor = RentavikScriptAdaptor.sScriptAdaptor;
            // Clearing the static slot keeps a later screen from reusing this adaptor; if none was
            // handed over, mAdaptor stays null and load results are not reported.
            RentavikScriptAdaptor.sScriptAdaptor = null;
        }

        // Must run before createLayout, because createComponent installs mClient on the new
        // WebView.
        mClient = new WebClient(mAdaptor == null ? null
                : mAdaptor.getAdaptorListener());
        Intent currentIntent = mActivity.getIntent();

        mHtmlContent = currentIntent
                .getStringExtra("content");
        // check is actuall redirect
        mPageUrl = currentIntent.getStringExtra("url");
        mDataToPost = currentIntent
                .getStringExtra("dataToPost");
        // Runs after the extras are read, since createLayout picks between mHtmlContent and
        // mPageUrl and posts mDataToPost.
        createLayout();

        // default show time, can also be set by creator of this object
        mShowtime = currentIntent.getIntExtra(
                "interstitialShowtime",
                1800);
        // auto close activity after show time
        autoClose(mShowtime);

        return mLayout;
    }

    @Override
    public boolean onKey(Activity activity, int keyCode, KeyEvent event) {
        // While a custom video view is up, back only hides the video and is consumed; otherwise
        // returning false leaves the key to the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && sHtmlVideoIsPlaying
                && mChromeClient != null) {
            mChromeClient.onHideCustomView();
            return true;
        }
        return false;
    }

    /**
     * Creates view layout
     */
    private void createLayout() {
        // The WebView is built first so that loading starts before it is attached to the
        // FrameLayout.
        mWebView = createComponent();
        // check is actuall redirect
        if (mPageUrl == null) {
            // set html content
            mWebView.loadDataWithBaseURL(null, mHtmlContent, "text/html",
                    "utf-8", null);
        } else {
            // With a url extra the content extra is ignored and the page is requested with the
            // dataToPost body.
            postRequest(mPageUrl, mDataToPost);
        }
        mLayout = new FrameLayout(mActivity);

        mLayout.addView(mWebView);
    }

    private void postRequest(String url, String params) {
        // A null params string leaves the POST body null.
        byte[] paramsBytes = null;
        if (params != null) {
            paramsBytes = Utils.getParamsBytes(params);
        }
        if (Build.VERSION.SDK_INT >= 5) {
            mWebView.postUrl(url, paramsBytes);
        } else {
            // On the oldest platform levels the params go into a GET query instead, e.g. url page
            // and params a=1 load page?a=1.
            mWebView.loadUrl(url + "?" + params);
        }
    }

    private WebView createComponent() {
        WebView webView = new WebView(mActivity);
        webView.setHorizontalScrollbarOverlay(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setWebViewClient(mClient);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Only registered on API 17 and up; on older versions the page gets no ScriptActivity
            // object, so it can neither close the screen nor open external URLs.
            webView.addJavascriptInterface(this, SCRIPT_INTERFACE_NAME);
        }
        webView.setClickable(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setPluginsEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            // Without this client (below API 7) mChromeClient stays null, which onKey and onPause
            // check for.
            mChromeClient = new ChromeClient();
            webView.setWebChromeClient(mChromeClient);
        }
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER));
        return webView;
    }

    @Override
    public void onDestroy(Activity currentActivity) {
        // Resetting the static flags lets the next screen start with no video state carried over.
        mWebView.destroy();
        mHandler = null;
        mCloseRunnable = null;
        sIsShowing = false;
        sHtmlVideoIsPlaying = false;
    }

    @Override
    public void onPause(Activity currentActivity) {
        // Cancels the pending close while paused; onResume schedules a fresh one.
        mHandler.removeCallbacks(mCloseRunnable);

        if (mChromeClient != null && mChromeClient.mVideoView != null) {
            mChromeClient.mVideoView.pause();
        }

        // WebView.onPause and onResume exist only from API 11, hence the check against 10.
        if (Build.VERSION.SDK_INT > 10) {
            mWebView.onPause();
        }
    }

    @Override
    public void onResume(Activity currentActivity) {
        if (mPageUrl == null) {
        }
        // resume
        autoClose(mShowtime);

        if (Build.VERSION.SDK_INT > 10) {
            mWebView.onResume();
        }
    }

    /**
     * Auto close the activity
     * 
     * @param showtime
     *            - time to close the activity (in seconds)
     */
    private void autoClose(Integer showtime) {
        // Removes the previously scheduled close so that only one timer is pending after repeated
        // calls.
        if (mHandler != null) {
            mHandler.removeCallbacks(mCloseRunnable);
        }
        // new Handler() binds to the calling thread's looper, here the UI thread that runs
        // onCreate and onResume.
        mHandler = new Handler();

        mCloseRunnable = new Runnable() {

            @Override
            public void run() {
                mActivity.finish();
            }
        };
        // showtime is in seconds: the default 1800 gives 1,800,000 ms, that is 30 minutes.
        mHandler.postDelayed(mCloseRunnable, showtime * 1000);
    }

    /**
     * Close button callback for HTML
     */
    @Override
    @JavascriptInterface
    public void closeActivity() {
        LOG.logInfo(TAG, "Closing activity from javascript...");
        // WebView calls JavaScript-interface methods on a background thread, so the shared close
        // runnable is posted to the UI thread to finish the activity.
        mActivity.runOnUiThread(mCloseRunnable);
    }

    @Override
    @JavascriptInterface
    public void openExternalURL(String url) {
        LOG.logInfo(TAG, "Url to open in new window {0}", url != null ? url
                : "null");
        if (url != null) {
            // Hands the URL to whatever app handles ACTION_VIEW; a null URL is only logged.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mActivity.startActivity(intent);
        }
    }

    /**
     * WebView client to handle request from WebView
     */
    private class WebClient extends WebViewClient {

        private IRentavikAdaptorListener mAdaptorListener;
        /**
         * Ensures didLoad is sent at most once per screen even when onPageFinished fires
         * repeatedly, and stops a success report after a failure.
         */
        private boolean mTrackedShow;

        private WebClient(IRentavikAdaptorListener adaptorListener) {
            super();
            mAdaptorListener = adaptorListener;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!mTrackedShow && mAdaptorListener != null) {
                mAdaptorListener.didLoad(RentavikScriptAdaptor.NETWORK_NAME, true);
                mTrackedShow = true;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            if (mAdaptorListener != null) {
                String cause = "Failed to load " + failingUrl + " because of "
                        + description;
                // The screen is finished before the failure is reported; with no listener the
                // error is ignored and the screen stays open.
                mActivity.finish();
                // the failure is the report of this show
                mTrackedShow = true;
                mAdaptorListener.failedToLoad(RentavikScriptAdaptor.NETWORK_NAME, true, cause);
            }
        }
    }

    /**
     * The chrome client for the webview
     */
    private class ChromeClient extends WebChromeClient {

        private CustomViewCallback mCallback;
        VideoView mVideoView;
        View mVideoFrameLayout;
        private View mVideoProgressView;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // The WebView is hidden and the video view is laid over it at full size; the callback
            // is kept so onHideCustomView can release it.
            sHtmlVideoIsPlaying = true;

            mVideoFrameLayout = view;
            // Only a FrameLayout whose focused child is a VideoView yields one; otherwise no media
            // controller is attached and onPause has no video to pause.
            mVideoView = getVideoView(mVideoFrameLayout);
            if (mVideoView != null) {
                mVideoView
                        .setMediaController(new NoForwardMediaController(
                                mActivity));
            }
            mWebView.setVisibility(View.GONE);
            mLayout.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER));
            mCallback = callback;

        }

        private VideoView getVideoView(View view) {
            if (view instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) view;
                View childView = frameLayout.getFocusedChild();
                if (childView != null && childView instanceof VideoView) {
                    return (VideoView) childView;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Built once and cached, so later calls return the same centred large spinner.
            if (mVideoProgressView == null) {
                LinearLayout layout = new LinearLayout(mActivity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                ProgressBar bar = new ProgressBar(mActivity, null,
                        android.R.attr.progressBarStyleLarge);
                bar.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                layout.addView(bar);
                bar.willNotCacheDrawing();
                mVideoProgressView = layout;
            }
            return mVideoProgressView;
        }

        @Override
        public void onHideCustomView() {
            // The flag check makes a second hide call, from the back key and WebView itself, do
            // nothing instead of removing the view and invoking the callback twice.
            if (sHtmlVideoIsPlaying) {
                sHtmlVideoIsPlaying = false;
                mWebView.setVisibility(View.VISIBLE);
                mLayout.removeView(mVideoFrameLayout);
                // Tells WebView the custom view is gone so it can resume normal page rendering.
                mCallback.onCustomViewHidden();
                LOG.logDebug(TAG, "Video hidden");
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            LOG.logDebug(TAG, "Page load progress: {0}%", newProgress);
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber,
                String sourceID) {
            LOG.logDebug(TAG, "Web console: {0}, line: {1}", message,
                    lineNumber);
        }

    }

    @Override
    public ViewGroup.LayoutParams getAttachParameters() {
        // The view fills the activity and is centred, matching the WebView's own layout params.
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);
    }

    @Override
    public boolean onTouchEvent(Activity currentActivity, MotionEvent event) {
        // Touches are not consumed here, so they reach the WebView.
        return false;
    }
}
