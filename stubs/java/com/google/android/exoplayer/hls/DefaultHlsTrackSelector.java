// Stand-in for ExoPlayer 1.x's default choice of HLS variants (not served by any registry here):
// nothing is streamed, so there is nothing to choose.
package com.google.android.exoplayer.hls;

import android.content.Context;

public class DefaultHlsTrackSelector implements HlsTrackSelector {

    private DefaultHlsTrackSelector() {
    }

    public static DefaultHlsTrackSelector newDefaultInstance(Context context) {
        return new DefaultHlsTrackSelector();
    }
}
