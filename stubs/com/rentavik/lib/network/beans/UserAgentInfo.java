/* Small working replacement for part of the Rentavik ad SDK: the device described in tracking requests. */
package com.rentavik.lib.network.beans;

import android.os.Build;

import java.util.Locale;

public class UserAgentInfo {
    private final String os = "Android " + Build.VERSION.RELEASE;
    private final String model = Build.MANUFACTURER + " " + Build.MODEL;
    private final String language = Locale.getDefault().toString();
}
