// Stand-in for ExoPlayer 1.x's video renderer (not served by any registry here): draws nothing;
// the surface it is sent (MSG_SET_SURFACE) is accepted.
package com.google.android.exoplayer;

import android.content.Context;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source,
            MediaCodecSelector mediaCodecSelector, int videoScalingMode) {
    }
}
