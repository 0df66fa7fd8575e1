// Stand-in for ExoPlayer 1.x's source of media samples (not served by any registry here).
package com.google.android.exoplayer;

public interface SampleSource {
}
