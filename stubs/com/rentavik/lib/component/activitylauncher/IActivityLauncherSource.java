/* Small working replacement for part of the Rentavik ad SDK: what ActivtyLauncher asks of the ad it launches. */
package com.rentavik.lib.component.activitylauncher;

import android.content.Intent;

public interface IActivityLauncherSource {
    Intent getIntent();

    boolean isAllowedToLaunch();

    /** Called before {@link #getIntent()} when the launch goes ahead. */
    void beforeLaunch();

    void onActivityNotFound(String aClassName);
}
