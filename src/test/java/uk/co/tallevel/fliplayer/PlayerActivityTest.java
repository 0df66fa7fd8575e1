/*
 * Tests PlayerActivity with club 1 chosen through AppTest and every server request answered with
 * 404. It checks the action bar title and status-bar colour, the tab strip colour and tab order,
 * and the commentary action. It also checks the badge fallback and whether a changed data stamp
 * reloads the club and empties stored videos. Videos are written and counted through the app's
 * content provider at the videoHighlights path.
 */
package uk.co.tallevel.fliplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import uk.co.tallevel.fliplayer.db.PlayerContentProvider;
import uk.co.tallevel.fliplayer.db.VideoHighlightsTable;
import uk.co.tallevel.fliplayer.util.Utils;
import uk.co.tallevel.fliplayer.view.video.VideoHighlight;

/** Job 3: the player screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest extends AppTest {

    /**
     * storeVideo appends the video id to this path for its insert, and storedVideos queries the
     * bare path.
     */
    private static final Uri VIDEOS = PlayerContentProvider.CONTENT_URI.buildUpon().appendPath("videoHighlights").build();

    @Before
    public void setUp() {
        answerNotFound();
        // chooseClub stores LAST_JSON_UPDATE_KEY equal to PlayerApplication.LAST_JSON_UPDATE, so
        // by default launch keeps the stored club; the reload test overwrites that stamp.
        chooseClub();
    }

    private PlayerActivity launch() {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // Runs work the activity posted during start-up before the test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void storeVideo() {
        VideoHighlight item = new VideoHighlight();
        item.setVideo_id("x1");
        item.setTitle("Goal");
        // The image URL points at the mock server, which answers it with 404.
        item.setImgUrl(server.url("/1024/x1.jpg").toString());
        item.setType("News");
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(VIDEOS.buildUpon().appendPath("x1").build(), VideoHighlightsTable.fromEntry(item));
    }

    private int storedVideos() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(VIDEOS, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void showsClubTitleColoursAndTabsAndCommentaryButtonOpensCommentary() {
        PlayerActivity activity = launch();
        // The three leading spaces are part of the expected title, which ends with the club's
        // short name.
        assertEquals("   Rovers", activity.getSupportActionBar().getTitle().toString());
        // The status bar takes the secondary colour darkened by a factor of 0.8, while the tab
        // strip below takes the primary colour.
        assertEquals(Utils.darker(Color.parseColor("#1A237E"), 0.8f), activity.getWindow().getStatusBarColor());

        ViewPager pager = activity.findViewById(R.id.fragment_view_pager);
        // This cast relies on the tab strip being the pager's first child.
        PagerTabStrip strip = (PagerTabStrip) pager.getChildAt(0);
        assertEquals(Color.parseColor("#B71C1C"), ((ColorDrawable) strip.getBackground()).getColor());
        String[] tabs = {"NEWS", "HIGHLIGHTS", "COMMENTARY", "SETTINGS"};
        assertEquals(tabs.length, pager.getAdapter().getCount());
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(tabs[i], pager.getAdapter().getPageTitle(i).toString().trim());
        }

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_commentary));
        // Index 2 is COMMENTARY in the tab list above.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void commentaryButtonFromAnotherScreenLeavesNothingToGoBackTo() {
        PlayerActivity activity = launch();
        // Opening another screen first checks that the commentary action does not leave that
        // screen on the back stack.
        activity.switchToAbout();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bar_commentary));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aClubWithoutABundledBadgeShowsTheAppIcon() {
        // t99 is an id the test expects to have no bundled badge, so the cover falls back to the
        // launcher icon.
        preferences.edit().putString("CLUB_OPTA_ID", "t99").commit();
        ImageView cover = launch().findViewById(R.id.fragment_videolist_cover);
        assertEquals(R.drawable.ic_launcher, shadowOf(cover.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void changedDataStampReloadsChosenClubAndClearsVideos() {
        storeVideo();
        // 1L differs from the stamp chooseClub stored, so launch treats the data as changed.
        preferences.edit().putLong("LAST_JSON_UPDATE_KEY", 1L).commit();

        launch();
        assertEquals(0, storedVideos());
        // These values differ from those chooseClub stored, showing the club's fields were re-read
        // for the same club rather than kept.
        assertEquals("Redford", preferences.getString("CLUB_SHORT_NAME", null));
        assertEquals("http://player.club1.example", preferences.getString("CLUB_PLAYER_URL", null));
        assertEquals("uk.example.club1.app", preferences.getString("CLUB_ANDROID_LINK", null));
        // The stamp is brought up to date after the reload.
        assertEquals(PlayerApplication.LAST_JSON_UPDATE, preferences.getLong("LAST_JSON_UPDATE_KEY", 0));
    }

    @Test
    public void sameDataStampKeepsClubAndVideos() {
        // The stored stamp matches, so both the video and the club fields survive launch.
        storeVideo();

        launch();
        assertEquals(1, storedVideos());
        assertEquals("Rovers", preferences.getString("CLUB_SHORT_NAME", null));
    }
}
