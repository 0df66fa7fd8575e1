// Stand-in for ExoPlayer 1.x's HLS playlist (not served by any registry here): a master or a
// media playlist, with the URL it was read from.
package com.google.android.exoplayer.hls;

public abstract class HlsPlaylist {

    public final String baseUri;

    protected HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
