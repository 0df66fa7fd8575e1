// Stand-in for ExoPlayer 1.x's audio renderer (not served by any registry here): plays nothing.
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector) {
    }
}
