// Stand-in for ExoPlayer 1.x's HLS playlist parser (not served by any registry here): text that
// starts with #EXTM3U is a master playlist if it has #EXT-X-STREAM-INF tags (each followed by a
// variant URL), else a media playlist (#EXTINF tags, each followed by a segment URI); any other
// text is a ParserException.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {

    private static final String PLAYLIST_HEADER = "#EXTM3U";
    private static final String STREAM_INF_TAG = "#EXT-X-STREAM-INF";
    private static final String MEDIA_DURATION_TAG = "#EXTINF:";

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String header = reader.readLine();
        if (header == null || !header.replace("\uFEFF", "").trim().equals(PLAYLIST_HEADER)) {
            throw new ParserException("Not a playlist: no " + PLAYLIST_HEADER + " header in " + connectionUrl);
        }

        boolean master = false;
        boolean variantNext = false;
        double segmentDuration = -1;
        List<String> variants = new ArrayList<String>();
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<HlsMediaPlaylist.Segment>();

        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // Only the tag's presence counts here; the real parser also reads its attributes such
            // as BANDWIDTH.
            if (line.startsWith(STREAM_INF_TAG)) {
                master = true;
                variantNext = true;
            } else if (line.startsWith(MEDIA_DURATION_TAG)) {
                segmentDuration = parseDuration(line);
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                if (variantNext) {
                    variants.add(line);
                    variantNext = false;
                } else if (segmentDuration >= 0) {
                    segments.add(new HlsMediaPlaylist.Segment(line, segmentDuration));
                    segmentDuration = -1;
                }
            }
        }

        if (master) {
            return new HlsMasterPlaylist(connectionUrl, variants);
        }
        return new HlsMediaPlaylist(connectionUrl, segments);
    }

    /**
     * Reads the seconds from "#EXTINF:<duration>,[<title>]".
     */
    private static double parseDuration(String line) throws ParserException {
        String value = line.substring(MEDIA_DURATION_TAG.length());
        int comma = value.indexOf(',');
        if (comma >= 0) {
            value = value.substring(0, comma);
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new ParserException("Bad segment duration: " + line);
        }
    }
}
