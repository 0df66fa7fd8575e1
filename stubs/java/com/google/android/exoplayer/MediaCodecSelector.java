// Stand-in for ExoPlayer 1.x's decoder choice (not served by any registry here): only the
// default exists, as nothing is decoded.
package com.google.android.exoplayer;

public interface MediaCodecSelector {

    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
