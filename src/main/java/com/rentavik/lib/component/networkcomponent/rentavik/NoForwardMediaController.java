package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;
import android.widget.MediaController;

/**
 * This media controller do not allow forwarding of video.
 *
 */
class NoForwardMediaController extends MediaController {

    /**
     * Constructor.
     * @param context the {@link Context}
     */
    NoForwardMediaController(Context context) {
	    super(context);
    }
    
    /* (non-Javadoc)
     * @see android.widget.MediaController#setMediaPlayer(android.widget.MediaController.MediaPlayerControl)
     */
    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
	    super.setMediaPlayer(new MediaPlayerControlWrapper(player));
    }
    
    /**
     * A wrapper for <code>MediaController.MediaPlayerControl</code>.
     * The ability of forwarding the video is restricted, but rewind is opened.
     */
    private static class MediaPlayerControlWrapper
                    implements MediaController.MediaPlayerControl {

        /** The reference to original MediaPlayerControl. */
        private final MediaController.MediaPlayerControl mPlayerControl;
        
        /**
         * Constructor.
         * @param playerControl the implementation of {@link 
         * MediaController.MediaPlayerControl}
         */
        MediaPlayerControlWrapper(MediaController.MediaPlayerControl playerControl) {
    	    mPlayerControl = playerControl;
        }
        
        /* (non-Javadoc)
         * @see android.widget.MediaController.MediaPlayerControl#canPause()
         */
        @Override
        public boolean canPause() {
            return mPlayerControl.canPause();
        }

        /* (non-Javadoc)
         * @see android.widget.MediaController.MediaPlayerControl#canSeekBackward()
         */
        @Override
        public boolean canSeekBackward() {
            return mPlayerControl.canSeekBackward();
        }

        /**
         * Always returns false.
         * That flag indicates which of the seek functions should be 
         * enabled in controls implementation.
         * @return false
         */
        @Override
        public boolean canSeekForward() {
            return false;
        }

    	/* (non-Javadoc)
         * @see android.widget.MediaController.MediaPlayerControl#getBufferPercentage()
         */
        @Override
        public int getBufferPercentage() {
            return mPlayerControl.getBufferPercentage();
        }

        /* (non-Javadoc)
         * @see android.widget.MediaController.MediaPlayerControl#getCurrentPosition()
         */
        @Override
        public int getCurrentPosition() {
            return mPlayerControl.getCurrentPosition();
        }

        /* (non-Javadoc)
         * @see android.widget.MediaController.MediaPlayerControl#getDuration()
         */
        @Override
        public int getDuration() {
    	    return mPlayerControl.getDuration();
        }

        /* (non-Javadoc)
         * @see android.widget.MediaController.MediaPlayerControl#isPlaying()
         */
        @Override
        public boolean isPlaying() {
            return mPlayerControl.isPlaying();
        }

        /* (non-Javadoc)
         * @see android.widget.MediaController.MediaPlayerControl#pause()
         */
        @Override
        public void pause() {
            mPlayerControl.pause();
        }

        @Override
        public void seekTo(int pos) {
            int curPos = getCurrentPosition();
    	    if (curPos > pos) {
                //only rewind is allowed
                mPlayerControl.seekTo(pos);
            }
        }

        /* (non-Javadoc)
         * @see android.widget.MediaController.MediaPlayerControl#start()
         */
        @Override
        public void start() {
            mPlayerControl.start();
        }

        @Override
        public int getAudioSessionId() {
            return mPlayerControl.getAudioSessionId();
        }
    }
}
