package uk.co.tallevel.fliplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up for the app's Robolectric tests: a mock server for the club's services, club 1
 * ("t1", stream 101) chosen with its URLs pointing at that server, and a way to wait for work that
 * the app runs on background threads.
 */
public abstract class AppTest {

    protected MockWebServer server;
    protected SharedPreferences preferences;

    @Before
    public void startServer() throws Exception {
        // A new server per test on its own port; club URLs are built from it in chooseClub, so
        // they change each test.
        server = new MockWebServer();
        server.start();
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences(PlayerApplication.PREF_FILE, Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
        // PlayerApplication.onCreate sets Picasso's singleton once per process; each test gets a
        // new application in the same process.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // The field is static, so the target object is null; clearing it lets the next test's
        // application set a fresh instance.
        singleton.set(null, null);
    }

    /** Stores club 1 as chosen, as SelectClubActivity does, with its services on the mock server. */
    protected void chooseClub() {
        String base = server.url("").toString().replaceAll("/$", "");
        // The stored stamp equals PlayerApplication.LAST_JSON_UPDATE, so the app keeps these
        // values; PlayerActivityTest shows a different stamp makes it reload the club.
        preferences.edit()
                .putString("FIRST_RUN", "false")
                .putString("CLUB_CLUB_NAME", "Redford Rovers")
                .putString("CLUB_SHORT_NAME", "Rovers")
                .putString("CLUB_OPTA_ID", "t1")
                .putString("CLUB_FLI_ID", "1")
                .putString("CLUB_STREAM_ID", "101")
                .putString("CLUB_PRIMARY_COLOUR", "#B71C1C")
                .putString("CLUB_SECONDARY_COLOUR", "#1A237E")
                .putString("CLUB_TEXT_PRIMARY", "#FFFFFF")
                .putString("CLUB_INVERTED", "NO")
                .putString("CLUB_PLAYER_URL", base)
                .putString("CLUB_VIDEO_NEWS_URL", base + "/articles/101/0/100/News")
                .putString("CLUB_VIDEO_HIGHLIGHTS_URL", base + "/articles/101/0/100/Highlights")
                .putString("CLUB_LIVE_AUDIO_URL", base + "/commentary/101?sessionId=")
                .putString("CLUB_ANDROID_LINK", "")
                .putString("STATUS_API_URL", base + "/")
                .putLong("LAST_JSON_UPDATE_KEY", PlayerApplication.LAST_JSON_UPDATE)
                .commit();
    }

    /** Makes the mock server answer every request with 404, for tests that need no answer. */
    protected void answerNotFound() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Answers every path, so requests made by screens under test never hang waiting
                // for a queued response.
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    /** Stores a linked Player account, as a successful login does. */
    protected void linkAccount() {
        preferences.edit().putString("PREF_PLAYER_EMAIL", "fan@club.example").putString("PREF_MPP_TOKEN", "token-1").commit();
    }

    /** Runs the main looper until the condition holds, letting background threads finish. */
    protected static void waitFor(BooleanSupplier condition) {
        // Wall-clock deadline, not looper time, because background threads run in real time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs main-thread work first, so results posted back from background threads land
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked after every idle, including the last one past the deadline.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                // About 500 rounds at most in 10 s.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
