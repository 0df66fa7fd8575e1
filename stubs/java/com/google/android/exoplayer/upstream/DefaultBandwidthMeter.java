// Stand-in for ExoPlayer 1.x's default bandwidth estimate (not served by any registry here): no
// media is streamed, so nothing is measured.
package com.google.android.exoplayer.upstream;

public class DefaultBandwidthMeter implements BandwidthMeter {
}
