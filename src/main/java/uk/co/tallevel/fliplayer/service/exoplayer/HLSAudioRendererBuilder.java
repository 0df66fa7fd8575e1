/*
 * Builds the audio-only HLS playback chain for a LiveCommentaryPlayer in two steps. buildRenderers
 * starts a one-off playlist download on the player's main looper, and the fetcher then calls back
 * into onSingleManifest or onSingleManifestError on this same object. On success, a data source,
 * track selector and load control feed an HlsChunkSource and an HlsSampleSource. These end in one
 * MediaCodecAudioTrackRenderer, which is handed back through the stored callback. Errors are
 * forwarded unchanged.
 */
package uk.co.tallevel.fliplayer.service.exoplayer;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

import uk.co.tallevel.fliplayer.service.LiveCommentaryPlayer;

public class HLSAudioRendererBuilder implements LiveCommentaryPlayer.RendererBuilder, ManifestFetcher.ManifestCallback<HlsPlaylist> {

    private static final int BUFFER_SEGMENTS = 64;
    /**
     * The allocator hands out 256 KiB pieces, and the sample source may hold 64 of them, so 16 MiB
     * in total.
     */
    private static final int BUFFER_SEGMENT_SIZE = 256 * 1024;


    private final LiveCommentaryPlayer context;
    private final String userAgent;
    private final String url;
    private final LiveCommentaryPlayer player;

    /**
     * Set by buildRenderers, so that call must come before either manifest callback fires.
     */
    private LiveCommentaryPlayer.RendererBuilderCallback callback;

    public HLSAudioRendererBuilder(LiveCommentaryPlayer player, String userAgent, String url) {
        this.player = player;
        this.userAgent = userAgent;
        this.url = url;
        // The player doubles as the Android Context for data sources and the track selector.
        this.context = player;
    }

    @Override
    public void buildRenderers(LiveCommentaryPlayer.RendererBuilderCallback callback) {
        this.callback = callback;

        HlsPlaylistParser parser = new HlsPlaylistParser();

        ManifestFetcher<HlsPlaylist> playlistFetcher = new ManifestFetcher<HlsPlaylist>(url,
                new DefaultUriDataSource(context, userAgent), parser);
        // Loading on the main handler's looper means both result callbacks run on that thread.
        playlistFetcher.singleLoad(player.getMainHandler().getLooper(), this);
    }

    @Override
    public void onSingleManifest(HlsPlaylist manifest) {

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
        // Unlike the playlist fetch, segment loads report to the bandwidth meter shared with the
        // chunk source.
        DataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);

        DefaultHlsTrackSelector trackSelector = DefaultHlsTrackSelector.newDefaultInstance(context);

        PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();
        // The first argument tells the chunk source whether it got a master playlist with variants
        // or a single media playlist.
        HlsChunkSource chunkSource = new HlsChunkSource(manifest instanceof HlsMasterPlaylist, dataSource, url, manifest, trackSelector, bandwidthMeter, timestampAdjusterProvider, 1);
        HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl, BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE);

        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);

        // Only an audio renderer is built, so the first argument is passed as null.
        callback.onRenderers(null, audioRenderer);
    }

    @Override
    public void onSingleManifestError(IOException e) {
        callback.onRenderersError(e);
    }
}
