package com.welteno.mocha.support;

import android.os.Build;

/**
 * The device the app runs on, as UIKit's UIDevice tells it.
 */
public class UIDevice {

    public static final UIDevice currentDevice = new UIDevice();

    private UIDevice() {
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The hardware's own name, like iOS's hw.machine ("iPhone3,1"): maker and device.
     */
    public String machineIdentifier() {
        return Build.MANUFACTURER + "," + Build.DEVICE;
    }
}
