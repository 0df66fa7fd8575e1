// Stand-in for ExoPlayer 1.x's HLS segment loader (not served by any registry here): playing is
// a device's work, so no segments are loaded.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;

public class HlsChunkSource {

    public HlsChunkSource(boolean isMaster, DataSource dataSource, String playlistUrl,
            HlsPlaylist playlist, HlsTrackSelector trackSelector, BandwidthMeter bandwidthMeter,
            PtsTimestampAdjusterProvider timestampAdjusterProvider, int adaptiveMode) {
    }
}
