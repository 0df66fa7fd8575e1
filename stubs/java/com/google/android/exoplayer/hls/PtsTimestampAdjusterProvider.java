// Stand-in for ExoPlayer 1.x's HLS timestamp adjusters (not served by any registry here): no
// segments are read, so there are no timestamps to adjust.
package com.google.android.exoplayer.hls;

public class PtsTimestampAdjusterProvider {
}
