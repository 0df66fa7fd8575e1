// Stand-in for ExoPlayer 1.x's renderer base (not served by any registry here): rendering is a
// device's work, so a renderer accepts the messages sent to it and draws or plays nothing.
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
