/*
 * Runs LiveCommentaryPlayer against the mock server and follows its state through the status text
 * of its foreground notification, inflated from the notification's remote views. The tests cover
 * starting play, pausing for phone calls, a club id without a badge, restarting after a bad
 * playlist, and stopping while a restart is pending. PLAYING is static, so it is cleared after
 * each test.
 */
package uk.co.tallevel.fliplayer.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import uk.co.tallevel.fliplayer.AppTest;
import uk.co.tallevel.fliplayer.R;

@RunWith(RobolectricTestRunner.class)
public class LiveCommentaryPlayerTest extends AppTest {

    /**
     * A minimal HLS playlist with one 10-second segment.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXTINF:10,\nlive1.aac\n";

    private ServiceController<LiveCommentaryPlayer> controller;

    @After
    public void stopPlaying() {
        LiveCommentaryPlayer.PLAYING = false;
    }

    private LiveCommentaryPlayer start(String... playlists) {
        chooseClub();
        for (String body : playlists) {
            // With no dispatcher set, the mock server answers requests with these bodies in the
            // order they were queued, so the first string answers the first playlist fetch.
            server.enqueue(new MockResponse().setBody(body));
        }
        // The service reads the stream URL from this key, so it is stored before the service is
        // created.
        preferences.edit().putString("CLUB_CURRENT_LIVE_AUDIO_URL", server.url("/hls/101.m3u8").toString()).commit();
        controller = Robolectric.buildService(LiveCommentaryPlayer.class).create().startCommand(0, 1);
        return controller.get();
    }

    /** The status line of the service's foreground notification, as the notification shows it. */
    private static String status(LiveCommentaryPlayer service) {
        // Applying the remote views inflates a real view whose text can be read; null means no
        // parent.
        View view = shadowOf(service).getLastForegroundNotification().contentView.apply(service, null);
        return ((TextView) view.findViewById(R.id.notification_container_text_status)).getText().toString();
    }

    private void waitForStatus(String expected) {
        // controller.get() is read on each poll.
        waitFor(() -> expected.equals(status(controller.get())));
    }

    @Test
    public void playsTheStreamAndPausesForACall() throws Exception {
        LiveCommentaryPlayer service = start(PLAYLIST);
        waitForStatus("Playing");
        assertTrue(LiveCommentaryPlayer.PLAYING);
        // takeRequest returns the earliest request, so the playlist was the first thing fetched.
        assertEquals("/hls/101.m3u8", server.takeRequest().getPath());

        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // There is no waiting between state changes, so the pause and resume must happen as soon
        // as the call state is set.
        assertEquals("Paused", status(service));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals("Paused", status(service));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("Playing", status(service));
    }

    @Test
    public void aClubWithoutABundledBadgePlaysToo() {
        chooseClub();
        preferences.edit().putString("CLUB_OPTA_ID", "t99")
                .putString("CLUB_CURRENT_LIVE_AUDIO_URL", server.url("/hls/101.m3u8").toString()).commit();
        server.enqueue(new MockResponse().setBody(PLAYLIST));
        controller = Robolectric.buildService(LiveCommentaryPlayer.class).create().startCommand(0, 1);
        waitForStatus("Playing");
    }

    @Test
    public void aFailedStreamRestarts() {
        // The HTML body is not a playlist, so the first attempt fails. After 3 s of looper time
        // the retry gets the real playlist, making two requests in all.
        start("<html>Not found</html>", PLAYLIST);
        waitForStatus("Restarting...");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForStatus("Playing");
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void stopEndsPlaybackAndAnyPendingRestart() {
        LiveCommentaryPlayer service = start("not a playlist");
        waitForStatus("Restarting...");
        // The service is destroyed while its restart is pending; 5 s later there is still no
        // notification and only the one request, so the restart never ran.
        controller.destroy();
        assertFalse(LiveCommentaryPlayer.PLAYING);
        assertTrue(shadowOf(service).isForegroundStopped());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(1, server.getRequestCount());
    }
}
