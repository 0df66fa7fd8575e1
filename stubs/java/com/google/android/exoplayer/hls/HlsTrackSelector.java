// Stand-in for ExoPlayer 1.x's choice of HLS variants (not served by any registry here).
package com.google.android.exoplayer.hls;

public interface HlsTrackSelector {
}
