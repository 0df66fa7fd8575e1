// Stand-in for ExoPlayer 1.x's playback error (not served by any registry here).
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {
}
