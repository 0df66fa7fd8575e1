// Stand-in for ExoPlayer 1.x's HLS media playlist (not served by any registry here): its
// segments, each a URI as written and a duration.
package com.google.android.exoplayer.hls;

import java.util.List;

public class HlsMediaPlaylist extends HlsPlaylist {

    public static class Segment {

        public final String url;
        public final double durationSecs;

        public Segment(String url, double durationSecs) {
            this.url = url;
            this.durationSecs = durationSecs;
        }
    }

    public final List<Segment> segments;

    public HlsMediaPlaylist(String baseUri, List<Segment> segments) {
        super(baseUri);
        this.segments = segments;
    }
}
