/* Small working replacement for part of the Rentavik ad SDK: tells listeners when the SD card comes and goes. */
package com.rentavik.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.rentavik.lib.util.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SdCardWatchingService {
    /**
     * Receives the state of the SD card when it changes.
     */
    public interface IWatcherNotificator {
        void notifySdCardStateChanged(boolean isUsable);
    }

    private static final List<IWatcherNotificator> LISTENERS =
        new CopyOnWriteArrayList<IWatcherNotificator>();
    private static BroadcastReceiver sReceiver;

    private SdCardWatchingService() {/* hide constructor */}

    /**
     * Starts listening to media broadcasts; later calls do nothing.
     */
    public static synchronized void startWatching(Context aContext) {
        if (sReceiver == null) {
            sReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean isUsable = Utils.canWriteToSDCard();
                    for (IWatcherNotificator listener : LISTENERS) {
                        listener.notifySdCardStateChanged(isUsable);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            filter.addDataScheme("file");
            aContext.getApplicationContext().registerReceiver(sReceiver, filter);
        }
    }

    public static void addNotificationListener(IWatcherNotificator aListener) {
        LISTENERS.add(aListener);
    }
}
