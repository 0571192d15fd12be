/* Small working replacement for part of the Rentavik ad SDK: runs requests on one background thread. */
package com.rentavik.lib.network.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.rentavik.lib.util.LoggerExt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class RequestManager {
    private static final String TAG = "RequestManager";
    private static final LoggerExt LOG = LoggerExt.getInstance();
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable aRunnable) {
            Thread thread = new Thread(aRunnable, "RentavikRequests");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static volatile Context sContext;

    private RequestManager() {/* hide constructor */}

    /**
     * Gives the manager the context whose connectivity it checks.
     */
    public static void init(Context aContext) {
        sContext = aContext.getApplicationContext();
    }

    public static boolean isOnline() {
        Context context = sContext;
        if (context == null) {
            return true;
        }
        NetworkInfo info = ((ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static void enqueue(final SingleHostRequest<?> aRequest) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                LOG.logDebug(TAG, "Request of ''{0}'': {1}", aRequest.getViewId(), aRequest.getUri());
                final String result = aRequest.isAborted() ? null : aRequest.makeRequest();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!aRequest.isAborted()) {
                            aRequest.onResult(result);
                        }
                    }
                });
            }
        });
    }
}
