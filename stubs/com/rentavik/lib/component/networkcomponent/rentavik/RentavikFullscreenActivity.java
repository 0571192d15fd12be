/* Small working replacement for part of the Rentavik ad SDK: the activity that shows an interstitial ad. */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Shows an interstitial through the implementation that the intent's
 * "imlementationIdKey" names: ScriptFullscreen or VideoFullscreen.
 */
public class RentavikFullscreenActivity extends Activity {

    /**
     * The content of the activity, told about its lifecycle.
     */
    interface IFullscreenView {
        View onCreate(Bundle savedInstanceState, Activity currentActivity);

        boolean onKey(Activity activity, int keyCode, KeyEvent event);

        boolean onTouchEvent(Activity currentActivity, MotionEvent event);

        void onPause(Activity currentActivity);

        void onResume(Activity currentActivity);

        void onDestroy(Activity currentActivity);

        ViewGroup.LayoutParams getAttachParameters();
    }

    private IFullscreenView mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getIntent().getIntExtra("imlementationIdKey", 0) == VideoFullscreen.IMPLEMENTATION_ID) {
            mView = new VideoFullscreen();
        } else {
            mView = new ScriptFullscreen();
        }
        setContentView(mView.onCreate(savedInstanceState, this), mView.getAttachParameters());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mView.onKey(this, keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mView.onTouchEvent(this, event) || super.onTouchEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mView.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mView.onResume(this);
    }

    @Override
    protected void onDestroy() {
        mView.onDestroy(this);
        super.onDestroy();
    }
}
