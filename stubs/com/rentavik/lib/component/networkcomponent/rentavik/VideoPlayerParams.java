/* Small working replacement for part of the Rentavik ad SDK: what VideoFullscreen needs about the video it plays. */
package com.rentavik.lib.component.networkcomponent.rentavik;

import java.lang.ref.WeakReference;

final class VideoPlayerParams {
    /** The adaptor whose listener hears about the video. */
    WeakReference<RentavikVideoAdaptor> mComponent;
    /** The video plays from the cache. */
    boolean mIsPrepared;
    /** Urls called at the middle and at the end of the video. */
    String[] mMiddleVideoCallback;
    String[] mEndVideoCallback;
}
