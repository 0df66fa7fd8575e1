/*
 * Drives PlayerActivity's account screens under Robolectric against the shared mock web server:
 * linking an account from settings or from the setup form, unlinking it, and reading the
 * subscription screen. The dispatcher installed before each test answers login requests itself and
 * serves every other path from the answers map, or with a 404 when no answer is set. Login and
 * subscription requests are also put into the requests queue. Tests act through views, then check
 * stored preferences, shown texts, dialogs, toasts and the recorded requests. Replies arrive off
 * the main thread, so any result that depends on one is awaited with waitFor instead of being
 * asserted right after a click.
 */
package uk.co.tallevel.fliplayer.view.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.tallevel.fliplayer.AppTest;
import uk.co.tallevel.fliplayer.PlayerActivity;
import uk.co.tallevel.fliplayer.R;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    /**
     * Shared 401 reply: the dispatcher returns it for any wrong login, and
     * mySubscriptionNeedsAValidAccount serves it on the subscription path to get the "Invalid
     * Login" dialog.
     */
    private static final MockResponse DENIED = new MockResponse().setResponseCode(401)
            .setBody("{\"Message\":\"Authorization has been denied for this request.\"}");

    /**
     * Maps a path to its canned reply. Tests fill it on the main thread and the server's
     * dispatcher thread reads it, hence a concurrent map; a test must put its answer before the
     * request is made.
     */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * take() blocks until the dispatcher has recorded a request, so a test can inspect a login
     * body or a subscription query without racing the server thread.
     */
    private final BlockingQueue<RecordedRequest> requests = new LinkedBlockingQueue<>();
    private PlayerActivity activity;

    @Before
    public void answerByPath() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Only the encoded path is compared, so a subscription call carrying DeviceId and
                // Token query parameters still matches "/api/subscription".
                String path = request.getRequestUrl().encodedPath();
                if (path.equals("/api/login")) {
                    requests.put(request);
                    // As the Player service does: the right password gets a token, any other 401.
                    boolean right = request.getBody().clone().readUtf8().contains("\"Password\":\"right-päss\"");
                    return right ? new MockResponse().setBody("{\"Token\":\"t\"}") : DENIED;
                }
                if (path.equals("/api/subscription")) {
                    // Subscription requests are only recorded here; their reply still comes from
                    // the answers lookup below.
                    requests.put(request);
                }
                MockResponse answer = answers.get(path);
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        chooseClub();
        // With both first-load flags false, the News and Highlights pages do not download on their
        // own when the activity starts, which keeps their requests out of these tests.
        preferences.edit().putBoolean("PREF_FIRST_LOAD_News", false).putBoolean("PREF_FIRST_LOAD_Highlights", false)
                .putLong("MATCH_LAST_UPDATE", Long.MAX_VALUE).commit();
    }

    private void openSettings() {
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.fragment_view_pager)).setCurrentItem(3, false);
        shadowOf(getMainLooper()).idle();
    }

    private void openSetup() {
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // Opens the login form directly instead of going through the settings row.
        activity.switchToPlayerSetup();
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper; work that waits on the network
        // still needs waitFor.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns null while no dialog has been shown since the last ShadowDialog.reset(); each dialog
     * checked here has the select_dialog title view.
     */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.select_dialog_title)).getText().toString();
    }

    private void logIn(String email, String pass) {
        ((EditText) activity.findViewById(R.id.fragment_player_setup_email)).setText(email);
        ((EditText) activity.findViewById(R.id.fragment_player_setup_pass)).setText(pass);
        click(R.id.fragment_player_setup_login);
    }

    private void showDialogAfter(String title, Runnable action) {
        // Resetting first makes the latest dialog the one raised by the action. Without it, the
        // second "Invalid Details" check in aWrongOrEmptyPasswordOrNoServerFails would pass at
        // once on the first dialog.
        ShadowDialog.reset();
        action.run();
        waitFor(() -> dialogTitle() != null);
        assertEquals(title, dialogTitle());
    }

    private void openSub(String answer) {
        // The answer is put before the activity is built because opening the subscription screen
        // sends the request; the wait ends once sub_status leaves its "-" placeholder.
        answers.put("/api/subscription", new MockResponse().setBody(answer));
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        activity.switchToSub();
        waitFor(() -> !text(R.id.sub_status).equals("-"));
    }

    @Test
    public void linkAccountLogsIn() throws Exception {
        openSettings();
        assertEquals("LINK ACCOUNT", text(R.id.settings_account));
        click(R.id.settings_account_layout);
        // The spaces around the address must be trimmed, since the assertions on EmailAddress and
        // PREF_PLAYER_EMAIL expect the bare address.
        logIn(" fan@club.example ", "right-päss");
        waitFor(() -> ShadowToast.showedToast("Successfully logged in!"));

        JSONObject body = new JSONObject(requests.take().getBody().readUtf8());
        assertEquals("fan@club.example", body.getString("EmailAddress"));
        assertEquals("right-päss", body.getString("Password"));
        assertEquals(preferences.getString("PREF_UUID", ""), body.getString("DeviceId"));
        assertEquals("fan@club.example", preferences.getString("PREF_PLAYER_EMAIL", ""));
        assertEquals("t", preferences.getString("PREF_MPP_TOKEN", ""));
        // After a login only the email and token are kept; the password is not stored.
        assertFalse(preferences.contains("PREF_PLAYER_PASS"));
        assertEquals("REMOVE", text(R.id.settings_account));
    }

    @Test
    public void leavingBeforeTheLoginAnswersStillLinksTheAccount() {
        openSetup();
        ((EditText) activity.findViewById(R.id.fragment_player_setup_email)).setText("fan@club.example");
        ((EditText) activity.findViewById(R.id.fragment_player_setup_pass)).setText("right-päss");
        // The click is not followed by idle(), so the setup screen is popped while the login reply
        // is still outstanding. The result must still be stored after the form is gone.
        activity.findViewById(R.id.fragment_player_setup_login).performClick();
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitFor(() -> !preferences.getString("PREF_PLAYER_EMAIL", "").isEmpty());
        assertEquals("t", preferences.getString("PREF_MPP_TOKEN", ""));
    }

    @Test
    public void registerOpensThePlayerSiteAndForgotItsResetPage() {
        openSetup();
        String site = preferences.getString("CLUB_PLAYER_URL", "");
        click(R.id.fragment_player_setup_register);
        // Register opens CLUB_PLAYER_URL itself, and forgot opens that URL with "/account/forgot"
        // appended; getNextStartedActivity consumes each intent in turn.
        assertEquals(site, shadowOf(activity).getNextStartedActivity().getDataString());
        click(R.id.fragment_player_setup_forgot);
        assertEquals(site + "/account/forgot", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aWrongOrEmptyPasswordOrNoServerFails() throws Exception {
        openSetup();
        showDialogAfter("Invalid Details", () -> logIn("fan@club.example", "wrong-pass"));
        // An empty password ends in the same "Invalid Details" dialog as a wrong one.
        showDialogAfter("Invalid Details", () -> logIn("fan@club.example", ""));
        // With the server down, the third attempt cannot connect at all, so it must give
        // "Connection Error" rather than "Invalid Details".
        server.shutdown();
        showDialogAfter("Connection Error", () -> logIn("fan@club.example", "right-pass"));
        assertEquals("", preferences.getString("PREF_PLAYER_EMAIL", ""));
        assertEquals("", preferences.getString("PREF_MPP_TOKEN", ""));
    }

    @Test
    public void removeUnlinksTheAccount() {
        linkAccount();
        openSettings();
        assertEquals("REMOVE", text(R.id.settings_account));
        click(R.id.settings_account_layout);
        ShadowDialog.getLatestDialog().findViewById(R.id.select_dialog_confirm).performClick();
        assertEquals("", preferences.getString("PREF_PLAYER_EMAIL", ""));
        assertEquals("LINK ACCOUNT", text(R.id.settings_account));
    }

    @Test
    public void mySubscriptionShowsTheActiveService() throws Exception {
        linkAccount();
        // Of the three services only the middle one has status ACTIVE, and it is neither the first
        // nor the last, so the screen must pick it by status. Its AutoRenew "true" is expected as
        // "ON" and its expiry as 01/01/2026.
        openSub("{\"ServiceInformation\":["
                + "{\"ServiceDescription\":\"Monthly Pass\",\"ExpiryDateUTC\":\"/Date(1735732800000+0000)/\","
                + "\"SubscriptionInformation\":{\"SubscriptionStatus\":\"Inactive\",\"AutoRenew\":\"false\"}},"
                + "{\"ServiceDescription\":\"Season Pass\",\"ExpiryDateUTC\":\"/Date(1767268800000+0000)/\","
                + "\"SubscriptionInformation\":{\"SubscriptionStatus\":\"ACTIVE\",\"AutoRenew\":\"true\"}},"
                + "{\"ServiceDescription\":\"Trial\",\"ExpiryDateUTC\":\"/Date(1700000000000+0000)/\","
                + "\"SubscriptionInformation\":{\"SubscriptionStatus\":\"Inactive\",\"AutoRenew\":\"false\"}}]}");
        assertEquals("ACTIVE", text(R.id.sub_status));
        assertEquals("Season Pass", text(R.id.sub_desc));
        assertEquals("01/01/2026", text(R.id.sub_exp));
        assertEquals("ON", text(R.id.sub_auto));
        assertTrue(preferences.getLong("LAST_CHECK", 0) > 0);

        RecordedRequest request = requests.take();
        assertEquals(preferences.getString("PREF_UUID", ""), request.getRequestUrl().queryParameter("DeviceId"));
        // "token-1" is the token linkAccount is expected to have stored; the subscription request
        // sends it, together with the DeviceId, as query parameters.
        assertEquals("token-1", request.getRequestUrl().queryParameter("Token"));
    }

    @Test
    public void mySubscriptionShowsTheOldFormsStatus() {
        linkAccount();
        // The older reply form has only a Result field. "expired" shows "Invalid" and leaves
        // LAST_CHECK at 0, while "success" below shows "Active", hides the expiry and auto-renew
        // rows and records LAST_CHECK.
        openSub("{\"Result\":\"expired\"}");
        assertEquals("Invalid", text(R.id.sub_status));
        assertEquals(0, preferences.getLong("LAST_CHECK", 0));

        // Replacing the answer before pressing sub_btn makes the refresh get the new reply.
        answers.put("/api/subscription", new MockResponse().setBody("{\"Result\":\"success\"}"));
        click(R.id.sub_btn);
        waitFor(() -> text(R.id.sub_status).equals("Active"));
        assertEquals(View.GONE, activity.findViewById(R.id.sub_exp).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sub_auto_title).getVisibility());
        assertTrue(preferences.getLong("LAST_CHECK", 0) > 0);
    }

    @Test
    public void mySubscriptionNeedsAValidAccount() {
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        showDialogAfter("No Account", () -> {
            activity.switchToSub();
            // Without an account no request is made, so idling the looper is enough for the "No
            // Account" dialog.
            shadowOf(getMainLooper()).idle();
        });
        linkAccount();
        // After linking, a 401 on the subscription path must be reported as "Invalid Login".
        answers.put("/api/subscription", DENIED);
        showDialogAfter("Invalid Login", () -> click(R.id.sub_btn));
    }
}
