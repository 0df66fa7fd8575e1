// Stand-in for ExoPlayer's 1.x player (not served by any registry here): nothing is decoded; once
// prepared and told to play it reports buffering, then ready, on the main looper, and its position
// runs on the clock while ready and playing.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();

    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long positionMs;
    /**
     * Clock time since when the position runs, or -1 while it stands.
     */
    private long playingSinceMs = -1;

    private final Runnable buffer = new Runnable() {
        @Override
        public void run() {
            if (playbackState == STATE_PREPARING && playWhenReady) {
                setState(STATE_BUFFERING);
                handler.post(ready);
            }
        }
    };

    private final Runnable ready = new Runnable() {
        @Override
        public void run() {
            if (playbackState == STATE_BUFFERING) {
                setState(STATE_READY);
            }
        }
    };

    ExoPlayerImpl() {
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        // The renderers are ignored here, and the player leaves PREPARING only once told to play,
        // unlike the library's player, which prepares its renderers whether or not it is playing.
        handler.removeCallbacks(buffer);
        handler.removeCallbacks(ready);
        playbackState = STATE_PREPARING;
        updateClock();
        positionMs = 0;
        maybeBuffer();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        updateClock();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayWhenReadyCommitted();
                }
            }
        });
        maybeBuffer();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        // The target is called at once on the caller's thread here, while the library's player
        // hands the message to its playback thread.
        try {
            target.handleMessage(messageType, message);
        } catch (final ExoPlaybackException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onPlayerError(e);
                    }
                }
            });
        }
    }

    @Override
    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        if (playingSinceMs >= 0) {
            playingSinceMs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public long getCurrentPosition() {
        if (playingSinceMs < 0) {
            return positionMs;
        }
        return positionMs + SystemClock.elapsedRealtime() - playingSinceMs;
    }

    @Override
    public long getDuration() {
        // This stub always returns -1, as no media is read; the library's player returns the real
        // duration once it is known.
        return -1;
    }

    /**
     * Ends playback: pending reports are dropped and none follow.
     */
    @Override
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        playbackState = STATE_IDLE;
        updateClock();
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
    }

    private void maybeBuffer() {
        if (playbackState == STATE_PREPARING && playWhenReady) {
            handler.post(buffer);
        }
    }

    private void setState(int state) {
        playbackState = state;
        updateClock();
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    /**
     * Adds the time played since the last change to the position and starts or stops the clock.
     */
    private void updateClock() {
        long now = SystemClock.elapsedRealtime();
        if (playingSinceMs >= 0) {
            positionMs += now - playingSinceMs;
        }
        playingSinceMs = playbackState == STATE_READY && playWhenReady ? now : -1;
    }
}
