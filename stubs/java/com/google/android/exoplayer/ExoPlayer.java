// Stand-in for ExoPlayer's 1.x player API (not served by any registry here; only the 2.x API is):
// playing is a device's work, so the player from Factory only walks through its states.
package com.google.android.exoplayer;

public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    final class Factory {

        private Factory() {
        }

        /**
         * Arguments are ignored here; the real factory uses the renderer count and buffer times.
         */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayerImpl();
        }

        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayerImpl();
        }
    }

    /**
     * Reports arrive on the main looper.
     */
    interface Listener {

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    interface ExoPlayerComponent {

        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    void seekTo(long positionMs);

    long getCurrentPosition();

    /**
     * @return the duration in milliseconds, or -1 while it is not known
     */
    long getDuration();

    void stop();

    void release();
}
