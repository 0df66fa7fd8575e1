/*
 * Plays an HLS stream full screen. onCreate makes an ExoPlayer with two renderer slots, shows a
 * loading dialog and loads the playlist in the background. onSingleManifest, which runs on the
 * main looper, builds one sample source shared by a video renderer and an audio renderer, prepares
 * the player with both and hands the video renderer the surface. The player's state and error
 * callbacks close the dialog and the activity. onDestroy releases the player and sets it to null,
 * which tells the playlist callbacks that arrive later to do nothing.
 */
package uk.co.tallevel.fliplayer.view.video.exoplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaCodec;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

import uk.co.tallevel.fliplayer.R;

/**
 * Plays the HLS playlist in the "url" extra full screen, and closes itself on error or when
 * playback ends.
 */
public class VideoExoActivity extends Activity implements ExoPlayer.Listener, ManifestFetcher.ManifestCallback<HlsPlaylist> {

    private static final String USER_AGENT = "TalleVel";
    /**
     * The sample source may buffer at most 64 × 256 KiB = 16 MiB, allocated in 256 KiB segments.
     */
    private static final int BUFFER_SEGMENTS = 64;
    private static final int BUFFER_SEGMENT_SIZE = 256 * 1024;

    SurfaceView videoSurface;
    ProgressDialog dialog;

    String url;

    private ExoPlayer player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("url");

        setContentView(R.layout.activity_video_exo);
        videoSurface = (SurfaceView) findViewById(R.id.video_exo_surface);

        // Video and audio renderers.
        player = ExoPlayer.Factory.newInstance(2);
        player.addListener(this);
        // Playback starts by itself once the renderers are prepared and enough has been buffered;
        // nothing else starts it.
        player.setPlayWhenReady(true);

        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        // Cancelling only hides the dialog; the playlist keeps loading and the activity stays
        // open.
        dialog.setCancelable(true);
        dialog.setMessage("Loading...");
        dialog.show();

        // The renderers are built once the playlist has loaded, on the main looper.
        new ManifestFetcher<HlsPlaylist>(url, new DefaultUriDataSource(this, USER_AGENT), new HlsPlaylistParser())
                .singleLoad(getMainLooper(), this);
    }

    @Override
    public void onSingleManifest(HlsPlaylist manifest) {
        // The activity may have been closed while the playlist was loading.
        if (player == null) {
            return;
        }
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // Passes true when the playlist is a master playlist, so the chunk source chooses among
        // its variants. The same bandwidth meter goes to the data source and the chunk source, so
        // the measured throughput drives that choice.
        HlsChunkSource chunkSource = new HlsChunkSource(manifest instanceof HlsMasterPlaylist,
                new DefaultUriDataSource(this, bandwidthMeter, USER_AGENT), url, manifest,
                DefaultHlsTrackSelector.newDefaultInstance(this), bandwidthMeter, new PtsTimestampAdjusterProvider(), 1);
        // One sample source feeds both renderers.
        HlsSampleSource sampleSource = new HlsSampleSource(chunkSource,
                new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE)), BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE);

        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(this, sampleSource,
                MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);

        // The renderer count matches the two slots the player was created with.
        player.prepare(videoRenderer, audioRenderer);
        // The surface is set through a player message, which is delivered to the renderer on the
        // player's own thread.
        player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, videoSurface.getHolder().getSurface());
    }

    @Override
    public void onSingleManifestError(IOException e) {
        // An error that arrives after the activity was destroyed is ignored.
        if (player != null) {
            showError();
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == ExoPlayer.STATE_READY) {
            // The dialog stays up until the player first has enough data to play.
            dismissDialog();
        } else if (playbackState == ExoPlayer.STATE_ENDED) {
            dismissDialog();
            // Finishing leads to onDestroy, which releases the player.
            finish();
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        // Do nothing
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        showError();
    }

    /**
     * Playlist and playback errors both end here and close the activity after the toast.
     */
    private void showError() {
        dismissDialog();
        Toast.makeText(this, "Unable to play video, please check internet connection.", Toast.LENGTH_LONG).show();
        finish();
    }

    private void dismissDialog() {
        // Only dismisses a dialog that is showing, so showError, the state callback and onDestroy
        // can each call it in turn.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        dismissDialog();
        if (player != null) {
            player.release();
            // Setting player to null marks the activity as closed for the playlist callbacks,
            // which can still arrive after this point.
            player = null;
        }
        super.onDestroy();
    }
}
