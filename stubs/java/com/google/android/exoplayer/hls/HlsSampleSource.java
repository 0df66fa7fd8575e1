// Stand-in for ExoPlayer 1.x's HLS sample source (not served by any registry here): playing is a
// device's work, so it hands no samples on.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;

public class HlsSampleSource implements SampleSource {

    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution) {
    }
}
