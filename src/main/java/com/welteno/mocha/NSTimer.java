package com.welteno.mocha;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welteno.mocha.support.Out;
import com.welteno.mocha.support.Selector;

/**
 * Sends selector to target (with the timer as its argument) after interval seconds on the main thread, again and again
 * when it repeats, until it is invalidated.
 */
public class NSTimer extends NSObject implements Runnable {

    public static NSTimer scheduledTimerWithTimeIntervalTargetSelectorRepeats(double interval, Object target, Selector selector, boolean repeats) {
        NSTimer timer = new NSTimer(interval, target, selector, repeats);
        timer.handler.postDelayed(timer, timer.intervalMillis);
        return timer;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long intervalMillis;
    private final Object target;
    private final Selector selector;
    private final boolean repeats;

    private NSTimer(double interval, Object target, Selector selector, boolean repeats) {
        this.intervalMillis = (long)(interval * 1000);
        this.target = target;
        this.selector = selector;
        this.repeats = repeats;
    }

    /**
     * Stops the timer: it fires no more and the main thread's handler lets go of it and its target.
     */
    public void invalidate() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (repeats) {
            handler.postDelayed(this, intervalMillis);
        }
        Out<NSError> error = new Out<NSError>();
        selector.invokeWithError(error, target, this);
        if (error.hasValue()) {
            Log.e(getLogPrefix(), "Timer call failed", error.getValue().getException());
        }
    }
}
