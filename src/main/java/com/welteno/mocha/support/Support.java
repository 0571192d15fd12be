package com.welteno.mocha.support;

import android.content.Context;

import java.io.File;

public class Support {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context aContext) {
        context = aContext.getApplicationContext();
    }

    /**
     * The path of the folder called name in the app's internal cache folder.
     */
    public static String getInternalCacheDir(String name) {
        return new File(context.getCacheDir(), name).getPath();
    }
}
