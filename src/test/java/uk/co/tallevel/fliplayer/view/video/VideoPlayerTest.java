/*
 * Tests that VideoExoActivity loads an HLS playlist from the mock server and shows a progress
 * dialog until the playlist has loaded. Also tests that it closes with a toast when loading fails.
 * Finally tests that PlayerActivity.switchToPlayer hands one HTC device model to
 * NativeMP4VideoPlayerActivity with the MP4 address instead.
 */
package uk.co.tallevel.fliplayer.view.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.VideoView;

import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import uk.co.tallevel.fliplayer.AppTest;
import uk.co.tallevel.fliplayer.PlayerActivity;
import uk.co.tallevel.fliplayer.R;
import uk.co.tallevel.fliplayer.view.video.exoplayer.VideoExoActivity;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest extends AppTest {

    /**
     * Starts the player on a playlist URL served by the mock server, passed in the "url" extra.
     */
    private VideoExoActivity play() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoExoActivity.class)
                .putExtra("url", server.url("/hls/n1.m3u8").toString());
        return Robolectric.buildActivity(VideoExoActivity.class, intent).setup().get();
    }

    @Test
    public void exoPlayerPlaysItsPlaylistOnceLoaded() throws Exception {
        // The latch holds the dispatcher thread, so the playlist stays unanswered while the test
        // sees the progress dialog showing; countDown releases the reply.
        CountDownLatch hold = new CountDownLatch(1);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                hold.await();
                // A minimal playlist: one 10-second segment followed by an end marker.
                return new MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg0.ts\n#EXT-X-ENDLIST\n");
            }
        });
        VideoExoActivity activity = play();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        hold.countDown();
        waitFor(() -> !loading.isShowing());
        // The first recorded request must be the playlist fetch for the path given in the intent.
        assertEquals("/hls/n1.m3u8", server.takeRequest().getPath());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exoPlayerClosesWhenThePlaylistFails() {
        // Two failures are tried: a 404, and a 200 whose body is HTML instead of a playlist. Each
        // must finish the activity, show the toast and dismiss the dialog.
        for (MockResponse answer : new MockResponse[]{new MockResponse().setResponseCode(404), new MockResponse().setBody("<html>Not here</html>")}) {
            // Resetting in each round makes the checked toast the one from this round.
            ShadowToast.reset();
            server.enqueue(answer);
            Activity activity = play();
            waitFor(activity::isFinishing);
            assertEquals("Unable to play video, please check internet connection.", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void htcM7GetsTheNativePlayerWithTheMp4() {
        chooseClub();
        // These are the same flags as in AccountTest's setup; they keep the pages from downloading
        // when the activity starts.
        preferences.edit().putBoolean("PREF_FIRST_LOAD_News", false).putBoolean("PREF_FIRST_LOAD_Highlights", false).commit();
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        Bundle bundle = new Bundle();
        bundle.putString("url", "http://cdn.example/n1.m3u8");
        bundle.putString("mp4", "http://cdn.example/n1.mp4");
        // Build's fields are static and shared with later tests, so the originals are saved here
        // and restored in finally.
        String manufacturer = Build.MANUFACTURER;
        String device = Build.DEVICE;
        try {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HTC");
            // An HTC device with another name still gets VideoExoActivity; only DEVICE "m7"
            // switches to the native player.
            ReflectionHelpers.setStaticField(Build.class, "DEVICE", "htc_one_m8");
            activity.switchToPlayer(bundle);
            assertEquals(VideoExoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            ReflectionHelpers.setStaticField(Build.class, "DEVICE", "m7");
            activity.switchToPlayer(bundle);
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
            ReflectionHelpers.setStaticField(Build.class, "DEVICE", device);
        }
        // The first intent was consumed above, so this is the one from the "m7" call.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NativeMP4VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        NativeMP4VideoPlayerActivity player = Robolectric.buildActivity(NativeMP4VideoPlayerActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.fragment_video_player_video);
        // The native player is given the mp4 extra, not the HLS url.
        assertEquals("http://cdn.example/n1.mp4", shadowOf(video).getVideoURIString());
    }
}
