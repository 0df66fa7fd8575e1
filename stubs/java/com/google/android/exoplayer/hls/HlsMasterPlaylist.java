// Stand-in for ExoPlayer 1.x's HLS master playlist (not served by any registry here): the URLs of
// its variant playlists, as written in it.
package com.google.android.exoplayer.hls;

import java.util.List;

public class HlsMasterPlaylist extends HlsPlaylist {

    public final List<String> variants;

    public HlsMasterPlaylist(String baseUri, List<String> variants) {
        super(baseUri);
        this.variants = variants;
    }
}
