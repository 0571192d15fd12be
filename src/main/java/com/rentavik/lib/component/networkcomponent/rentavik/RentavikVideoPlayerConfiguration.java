package com.rentavik.lib.component.networkcomponent.rentavik;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to keep the {@link VideoPlayerParams}.
 * The values are stored as key-value collection, the url of a video
 * is used as key to access stored parameters.
 */
/* package */ final class RentavikVideoPlayerConfiguration {
    private final static Map<String, VideoPlayerParams> PLAYER_PARAMS_MAP =
        new HashMap<String, VideoPlayerParams>(10);

    /**
     * Gets previously registered VideoPlayerParams object.
     * @param aUrl refers to the url of the video played now.
     * @return previously registered VideoPlayerParams object.
     */
    /*package*/ static VideoPlayerParams getVideoPlayerParams(String aUrl) {
        synchronized (PLAYER_PARAMS_MAP) {
            return PLAYER_PARAMS_MAP.get(aUrl);
        }
    }
    
    /**
     * Vault for holding the VideoPlayerParams object. The url of the 
     * requested video is a key for it.
     * @param aUrl refers to the url of the video played now.
     * @param aParams the object that helps to properly initialize the
     * video player.
     */
    /*package*/ static void setVideoPlayerParams(
                    String aUrl, VideoPlayerParams aParams) {
        synchronized (PLAYER_PARAMS_MAP) {
            PLAYER_PARAMS_MAP.put(aUrl, aParams);
        }
    }
    
    /**
     * Removes the {@link VideoPlayerParams} object stored with key 
     * <code>aUrl</code>.
     * @param aUrl refers to the url of the video played now.
     */
    /*package*/ static void removeVideoPlayerParams(String aUrl) {
        synchronized (PLAYER_PARAMS_MAP) {
            PLAYER_PARAMS_MAP.remove(aUrl);
        }
    }
}
