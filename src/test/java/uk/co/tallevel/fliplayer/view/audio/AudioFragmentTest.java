/*
 * Tests the commentary tab of PlayerActivity against a mock server whose dispatcher answers each
 * request from the answers map by URL path and logs every path, with its query, in requests. Each
 * test fills answers and opens the activity on the commentary page. It then drives the play
 * button, the refresh menu item or a LiveCommentaryPlayer built by hand, and checks request
 * counts, stored preferences, dialogs, toasts and the button icon. Match details come from
 * /status/101, the subscription from /api/subscription and the stream URLs from /commentary/101,
 * each only when a test puts an answer there; any other path gets 404.
 */
package uk.co.tallevel.fliplayer.view.audio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.tallevel.fliplayer.AppTest;
import uk.co.tallevel.fliplayer.PlayerActivity;
import uk.co.tallevel.fliplayer.R;
import uk.co.tallevel.fliplayer.service.LiveCommentaryPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioFragmentTest extends AppTest {

    private static final String PLAYLIST = "#EXTM3U\n#EXTINF:10,\nlive1.aac\n";
    /**
     * One hour in milliseconds, used to age LAST_CHECK.
     */
    private static final long HOUR = 3600000L;

    /**
     * The dispatcher runs on the server's threads while the test thread writes and reads, which is
     * why both collections are concurrent.
     */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void answerByPath() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getPath());
                // The key is the path without its query, so /commentary/101?sessionId=token-1 is
                // answered by the /commentary/101 entry, while requests keeps the query.
                MockResponse answer = answers.get(request.getRequestUrl().encodedPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        chooseClub();
        // Both first-load flags are cleared before any activity starts.
        preferences.edit().putBoolean("PREF_FIRST_LOAD_News", false).putBoolean("PREF_FIRST_LOAD_Highlights", false).commit();
    }

    @After
    public void stopPlaying() {
        LiveCommentaryPlayer.PLAYING = false;
    }

    private static MockResponse ok(String body) {
        return new MockResponse().setBody(body);
    }

    /**
     * Builds subscription JSON for one service whose SubscriptionStatus is the given value; the
     * other fields stay fixed.
     */
    private static String subscription(String status) {
        return "{\"ServiceInformation\":[{\"ServiceDescription\":\"Season Audio Pass\",\"ExpiryDateUTC\":\"/Date(1767268800000+0000)/\","
                + "\"SubscriptionInformation\":{\"SubscriptionStatus\":\"" + status + "\",\"AutoRenew\":\"true\"}}]}";
    }

    private void answerStream() {
        // The commentary answer holds HLS and MP4 stream URLs on the mock server; the HLS one is
        // what the fragment stores and the service plays.
        answers.put("/commentary/101", ok("{\"HLS\":\"" + server.url("/hls/101.m3u8") + "\",\"MP4\":\"" + server.url("/live.mp4") + "\"}"));
        answers.put("/hls/101.m3u8", ok(PLAYLIST));
    }

    private void openCommentary() {
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.fragment_view_pager)).setCurrentItem(2, false);
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ImageView button() {
        return activity.findViewById(R.id.fragment_audio_popup_play_pause);
    }

    private int icon() {
        // The resource id the drawable was created from tells the play and pause icons apart.
        return shadowOf(button().getDrawable()).getCreatedFromResId();
    }

    private long count(String path) {
        // This is a prefix match, so paths with a query string count too.
        return requests.stream().filter(p -> p.startsWith(path)).count();
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null until a dialog has been shown, which lets waitFor poll for one.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.select_dialog_title)).getText().toString();
    }

    private ServiceController<LiveCommentaryPlayer> runService(Intent intent) {
        // Building the service with the intent the fragment sent passes its extras on; the method
        // then waits until the notification reads Playing.
        ServiceController<LiveCommentaryPlayer> service = Robolectric.buildService(LiveCommentaryPlayer.class, intent).create().startCommand(0, 1);
        waitFor(() -> {
            View view = shadowOf(service.get()).getLastForegroundNotification().contentView.apply(app, null);
            return ((TextView) view.findViewById(R.id.notification_container_text_status)).getText().toString().equals("Playing");
        });
        return service;
    }

    @Test
    public void nextMatchShowsInUkTimeAndRefreshFetchesAgain() {
        answers.put("/status/101", ok("{\"FixtureKickOff\":1755352800000,\"FixtureHomeTeam\":\"Redford Rovers\",\"FixtureAwayTeam\":\"Castlebury Town\"}"));
        openCommentary();
        // The details arrive from a background fetch, so the test waits for the date to be filled.
        waitFor(() -> !text(R.id.fragment_audio_popup_date).isEmpty());
        assertEquals("Saturday 16 August - 15:00", text(R.id.fragment_audio_popup_date));
        assertEquals("Redford Rovers vs Castlebury Town", text(R.id.fragment_audio_popup_vs));
        assertEquals(activity.getString(R.string.next_match), text(R.id.fragment_audio_popup_text));
        assertEquals(View.VISIBLE, button().getVisibility());

        // Pausing and resuming must not fetch the details again, so the count stays at 1.
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, count("/status/101"));

        // A kick-off of 0 means no upcoming match: the play button and date are hidden and the
        // no-matches text shows, and the refresh item fetches a second time.
        answers.put("/status/101", ok("{\"FixtureKickOff\":0}"));
        shadowOf(activity).clickMenuItem(R.id.fragment_audio_menu_refresh);
        waitFor(() -> button().getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.no_upcoming_matches), text(R.id.fragment_audio_popup_text));
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_audio_popup_date).getVisibility());
        assertEquals(2, count("/status/101"));
    }

    @Test
    public void aFailedUpdateSaysSo() throws Exception {
        // A 500 answer now, and a refused connection after the shutdown below, must both end in
        // the same toast.
        answers.put("/status/101", new MockResponse().setResponseCode(500));
        openCommentary();
        waitFor(() -> ShadowToast.showedToast("Unable to update Next Match Details"));
        assertEquals(activity.getString(R.string.no_upcoming_matches), text(R.id.fragment_audio_popup_text));

        // Clearing recorded toasts makes the second wait depend on a new toast.
        ShadowToast.reset();
        server.shutdown();
        shadowOf(activity).clickMenuItem(R.id.fragment_audio_menu_refresh);
        waitFor(() -> ShadowToast.showedToast("Unable to update Next Match Details"));
    }

    @Test
    public void playChecksTheSubscriptionThenStartsTheCommentary() {
        // The linked account's token is sent as the sessionId query value of the commentary
        // request.
        linkAccount();
        answers.put("/api/subscription", ok(subscription("Active")));
        answerStream();
        openCommentary();
        assertEquals(R.drawable.ic_play_circle_outline_black_48dp, icon());
        button().performClick();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LiveCommentaryPlayer.class.getName(), started.getComponent().getClassName());
        assertTrue(requests.contains("/commentary/101?sessionId=token-1"));
        assertEquals(server.url("/hls/101.m3u8").toString(), preferences.getString("CLUB_CURRENT_LIVE_AUDIO_URL", ""));
        // LAST_CHECK is set to about now when the check passes.
        assertTrue(preferences.getLong("LAST_CHECK", 0) > System.currentTimeMillis() - HOUR);
        assertEquals(R.drawable.ic_pause_circle_outline_black_48dp, icon());

        ServiceController<LiveCommentaryPlayer> service = runService(started);
        // A second click stops the running service and shows a toast, and the icon returns to play
        // once the service is destroyed.
        button().performClick();
        assertEquals(LiveCommentaryPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowToast.showedToast("Live commentary playback has stopped"));
        service.destroy();
        assertEquals(R.drawable.ic_play_circle_outline_black_48dp, icon());
    }

    @Test
    public void leavingBeforeTheStreamIsFoundStillStartsTheCommentary() {
        linkAccount();
        answerStream();
        // A LAST_CHECK of now skips the subscription check, so this test needs no subscription
        // answer.
        preferences.edit().putLong("LAST_CHECK", System.currentTimeMillis()).commit();
        openCommentary();
        button().performClick();
        // The activity is destroyed before the stream lookup finishes, yet the service is still
        // started and the HLS URL still stored.
        controller.pause().stop().destroy();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(server.url("/hls/101.m3u8").toString(), preferences.getString("CLUB_CURRENT_LIVE_AUDIO_URL", ""));
    }

    @Test
    public void theCheckIsSkippedForSixHoursAfterAPass() {
        linkAccount();
        answers.put("/api/subscription", ok(subscription("Inactive")));
        answerStream();
        // A check seven hours old is stale, so the subscription is requested, and Inactive blocks
        // play with an Invalid Subscription dialog.
        preferences.edit().putLong("LAST_CHECK", System.currentTimeMillis() - 7 * HOUR).commit();
        openCommentary();
        button().performClick();
        waitFor(() -> dialogTitle() != null);
        assertEquals("Invalid Subscription", dialogTitle());
        assertNull(shadowOf(app).getNextStartedService());

        // A check five hours old still counts, so play starts without asking again and the
        // subscription is requested once in all.
        preferences.edit().putLong("LAST_CHECK", System.currentTimeMillis() - 5 * HOUR).commit();
        button().performClick();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(1, count("/api/subscription"));
    }

    @Test
    public void playWithoutAnAccountOffersToLinkOne() {
        // With no linked account, play shows a No Account dialog without asking for the
        // subscription.
        openCommentary();
        button().performClick();
        waitFor(() -> dialogTitle() != null);
        assertEquals("No Account", dialogTitle());
        ShadowDialog.getLatestDialog().findViewById(R.id.select_dialog_confirm).performClick();
        shadowOf(getMainLooper()).idle();
        // Confirming moves the pager to page 3, the SETTINGS tab.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.fragment_view_pager)).getCurrentItem());
        assertEquals(0, count("/api/subscription"));
    }

    @Test
    public void theIconFollowsTheService() {
        answerStream();
        preferences.edit().putString("CLUB_CURRENT_LIVE_AUDIO_URL", server.url("/hls/101.m3u8").toString()).commit();
        openCommentary();
        // The service is started directly rather than from the button, and the icon still follows
        // it: pause while it runs, play once it is destroyed.
        ServiceController<LiveCommentaryPlayer> service = runService(new Intent(app, LiveCommentaryPlayer.class));
        assertEquals(R.drawable.ic_pause_circle_outline_black_48dp, icon());
        service.destroy();
        shadowOf(getMainLooper()).idle();
        assertEquals(R.drawable.ic_play_circle_outline_black_48dp, icon());
    }
}
