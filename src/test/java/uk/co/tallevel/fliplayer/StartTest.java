/*
 * Tests SplashScreen's choice of next screen and SelectClubActivity's search, pick and confirm
 * flow. splashOpens runs a fresh splash and checks that it starts nothing within 1900 ms of looper
 * time. It then checks that 100 ms later the splash has started something and is finishing, and
 * returns the started class name. The club-list tests share the activity and its ListView through
 * openClubList, and read the confirm dialogs through the latest dialog Robolectric recorded.
 */
package uk.co.tallevel.fliplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import uk.co.tallevel.fliplayer.view.SplashScreen;
import uk.co.tallevel.fliplayer.view.clublist.SelectClubActivity;

/** Jobs 1 and 2: the splash screen's choice of first screen, and choosing a club. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    private SelectClubActivity clubList;
    private ListView list;

    private String splashOpens() {
        // RUNNING is static and outlives a test in the same process, so it is reset before each
        // splash.
        PlayerActivity.RUNNING = false;
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Together with the check above, this pins the splash delay to more than 1900 ms and at
        // most 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashOpensClubListOnFirstRunAndPlayerOnceChosen() {
        // FIRST_RUN is unset in fresh preferences, which routes to the club list; the string false
        // routes to the player.
        assertEquals(SelectClubActivity.class.getName(), splashOpens());
        preferences.edit().putString("FIRST_RUN", "false").commit();
        assertEquals(PlayerActivity.class.getName(), splashOpens());
    }

    @Test
    public void splashBringsUpRunningPlayerAtOnce() {
        preferences.edit().putString("FIRST_RUN", "false").commit();
        PlayerActivity.RUNNING = true;
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // No looper time passes here, so with the player already running, setup alone finishes the
        // splash and starts the player.
        assertTrue(splash.isFinishing());
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOnTheSplashOpensNothingLater() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        splash.get().onBackPressed();
        // The splash is destroyed before its delay ends, and 2000 ms later, past the delay found
        // by splashOpens, nothing has been started.
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    private void openClubList() {
        clubList = Robolectric.buildActivity(SelectClubActivity.class).setup().get();
        // Lets the list adapter be filled before list is read.
        shadowOf(Looper.getMainLooper()).idle();
        list = clubList.findViewById(R.id.listview);
    }

    private void search(String text, int expected) {
        ((SearchView) clubList.findViewById(R.id.action_search)).setQuery(text, false);
        // Filtering may finish after setQuery returns, so the count is polled until it matches.
        waitFor(() -> list.getAdapter().getCount() == expected);
    }

    private View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void searchNarrowsListAndPickConfirmsInClubColours() {
        openClubList();
        assertEquals(5, list.getAdapter().getCount());
        search("zzz", 0);
        search("", 5);
        // The lowercase query still matches a capitalised club name, so filtering ignores case;
        // zzz matches nothing and an empty query restores all five.
        search("harb", 1);

        // Position 0 is in the filtered list, so it is the one remaining match, and the club is
        // stored on the click itself, before confirm.
        shadowOf(list).performItemClick(0);
        assertEquals("Harbour City", preferences.getString("CLUB_CLUB_NAME", null));
        assertEquals("104", preferences.getString("CLUB_STREAM_ID", null));
        assertEquals("Harbour City", ((TextView) dialogView(R.id.select_dialog_title)).getText().toString());
        // The dialog's title bar and confirm button take colours from the picked club.
        assertEquals(Color.parseColor("#212121"),
                ((ColorDrawable) dialogView(R.id.select_dialog_title_layout).getBackground()).getColor());
        Button confirm = (Button) dialogView(R.id.select_dialog_confirm);
        assertEquals(Color.parseColor("#C62828"), confirm.getCurrentTextColor());

        confirm.performClick();
        Intent next = shadowOf(clubList).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        // Confirming for a club without an app link opens the player and finishes the list, so
        // back does not return to it.
        assertTrue(clubList.isFinishing());
    }

    private void pickClubWithApp() {
        openClubList();
        // Unfiltered position 0 is club 1, which has an Android app link, so confirming shows a
        // second prompt instead of opening the player.
        shadowOf(list).performItemClick(0);
        dialogView(R.id.select_dialog_confirm).performClick();
        assertNull(shadowOf(clubList).getNextStartedActivity());
        assertEquals("Get the Redford Rovers app",
                ((TextView) dialogView(R.id.select_dialog_title)).getText().toString());
    }

    @Test
    public void clubAppPromptNotNowOpensPlayer() {
        pickClubWithApp();
        dialogView(R.id.select_dialog_cancel).performClick();
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(clubList).getNextStartedActivity().getComponent().getClassName());
        assertTrue(clubList.isFinishing());
    }

    @Test
    public void clubAppPromptShowMeOpensMarket() {
        pickClubWithApp();
        // On the app prompt, confirm opens the club app's market page and leaves the club list
        // running, so back returns to it.
        dialogView(R.id.select_dialog_confirm).performClick();
        Intent market = shadowOf(clubList).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=uk.example.club1.app", market.getDataString());
        assertFalse(clubList.isFinishing());
    }
}
