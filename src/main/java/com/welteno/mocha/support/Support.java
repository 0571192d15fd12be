package com.welteno.mocha.support;

import android.content.Context;

public class Support {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context aContext) {
        context = aContext.getApplicationContext();
    }
}
