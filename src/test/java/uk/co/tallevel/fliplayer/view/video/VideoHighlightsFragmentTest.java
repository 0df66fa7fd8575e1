/*
 * Tests the News page of PlayerActivity's view pager. It covers how the page downloads the feed,
 * stores the items inside their publish window through the content provider and shows them, and
 * how refresh and failed refresh behave. It also covers how a tap is gated by a linked account and
 * a subscription before the stream is looked up and the player started. The dispatcher serves the
 * answers entry whose key occurs in the request line, so a test changes a reply by putting a new
 * entry between steps. Items are built with publish windows relative to the current time.
 */
package uk.co.tallevel.fliplayer.view.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.tallevel.fliplayer.AppTest;
import uk.co.tallevel.fliplayer.PlayerActivity;
import uk.co.tallevel.fliplayer.R;
import uk.co.tallevel.fliplayer.db.PlayerContentProvider;
import uk.co.tallevel.fliplayer.view.video.exoplayer.VideoExoActivity;

@RunWith(RobolectricTestRunner.class)
public class VideoHighlightsFragmentTest extends AppTest {

    /**
     * One hour in milliseconds, the unit that item()'s offsets and the feed's epoch fields use.
     */
    private static final long HOUR = 3600000L;

    /**
     * Tests write it on the main thread and the server's dispatcher thread reads it, hence a
     * concurrent map.
     */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    private PlayerActivity activity;

    @Before
    public void setUp() {
        chooseClub();
        // Only the News page downloads on its own; the Highlights page stays quiet.
        preferences.edit().putBoolean("PREF_FIRST_LOAD_Highlights", false).commit();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A key only has to occur somewhere in the request line, which holds the method,
                // the path and the query. The map's iteration order is not fixed, so no two keys
                // should match the same request.
                for (Map.Entry<String, MockResponse> answer : answers.entrySet()) {
                    if (request.getRequestLine().contains(answer.getKey())) {
                        return answer.getValue();
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    /**
     * from and to are offsets in milliseconds from now. For example, -HOUR to HOUR gives a window
     * from an hour ago to an hour ahead, which contains the present, while -2*HOUR to -HOUR has
     * already closed. tags is inserted as raw JSON array contents, so each string must carry its
     * own quotes.
     */
    private String item(String id, String title, long from, long to, String tags) {
        long now = System.currentTimeMillis();
        return "{\"Id\":\"" + id + "\",\"Title\":\"" + title + "\",\"Body\":\"b\",\"PublishedAtEpoch\":" + now
                + ",\"PublishedFromEpoch\":" + (now + from) + ",\"PublishedToEpoch\":" + (now + to)
                + ",\"Image\":\"" + server.url("/1024/a.jpg") + "\",\"Duration\":90,\"Tags\":[" + tags + "]}";
    }

    private void feed(String... items) {
        // Each call replaces the previous News reply, so the next download sees only these items.
        answers.put("/News", new MockResponse().setBody("{\"Items\":[" + String.join(",", items) + "]}"));
    }

    private VideoHighlightsFragment news() {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>". Page 0 is
        // therefore found by that tag in the child manager of the fragment in fragment_container,
        // and the lookup gives null until the pager has created the page.
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return (VideoHighlightsFragment) main.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.fragment_view_pager + ":0");
    }

    private GridView grid() {
        return news().getView().findViewById(R.id.fragment_videolist_list);
    }

    private List<String> shownTitles() {
        GridView grid = grid();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Row views are built straight from the adapter, so the titles can be read whether or
            // not the grid has laid them out.
            TextView title = grid.getAdapter().getView(i, null, grid).findViewById(R.id.fragment_videohighlights_list_row_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    private List<String> stored() {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                PlayerContentProvider.CONTENT_URI.buildUpon().appendPath("videoHighlights").build(), null, null, null, "title")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(cursor.getColumnIndex("type")) + ":" + cursor.getString(cursor.getColumnIndex("title")));
            }
        }
        return rows;
    }

    private void launchWithFeed() {
        // Of the four items, only n1 is both inside its window and untagged. h1 is inside its
        // window but tagged "Match HIGHLIGHTS", x1 closed an hour ago and x2 opens in an hour. The
        // wait ends when the grid holds exactly one row.
        feed(item("n1", "Manager interview", -HOUR, HOUR, ""),
                item("h1", "Cup final goals", -HOUR, HOUR, "\"Match HIGHLIGHTS\""),
                item("x1", "Old news", -2 * HOUR, -HOUR, ""),
                item("x2", "Next week", HOUR, 2 * HOUR, ""));
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        waitFor(() -> news() != null && news().getView() != null && grid().getAdapter().getCount() == 1);
    }

    private void subscription(String status) {
        // A tap without a linked account stops at the "No Account" dialog, so the account is
        // linked before the subscription answer matters.
        linkAccount();
        answers.put("/api/subscription", new MockResponse().setBody("{\"ServiceInformation\":[{\"ServiceDescription\":\"Season\","
                + "\"ExpiryDateUTC\":\"/Date(1767225600000+0000)/\",\"SubscriptionInformation\":{\"SubscriptionStatus\":\"" + status
                + "\",\"AutoRenew\":\"false\"}}]}"));
    }

    private String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing counts; a dismissed one gives null.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.select_dialog_title)).getText().toString() : null;
    }

    private void tapFirst() {
        shadowOf(grid()).performItemClick(0);
    }

    @Test
    public void firstLoadStoresTheFeedInItsWindowAndShowsIt() {
        launchWithFeed();
        // n1 is the only item shown. h1 is stored under the Highlights type because of its tag,
        // while x1 and x2, being outside their windows, are not stored at all.
        assertEquals(List.of("Manager interview"), shownTitles());
        assertEquals(View.VISIBLE, grid().getVisibility());
        assertEquals(List.of("Highlights:Cup final goals", "News:Manager interview"), stored());
    }

    @Test
    public void tapWithoutAccountOffersToLinkOne() {
        launchWithFeed();
        tapFirst();
        waitFor(() -> "No Account".equals(dialogTitle()));
        ShadowDialog.getLatestDialog().findViewById(R.id.select_dialog_confirm).performClick();
        ViewPager pager = activity.findViewById(R.id.fragment_view_pager);
        // Confirming the "No Account" dialog moves the pager to page 3, the settings tab, where an
        // account can be linked.
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void refreshReplacesOnlyItsOwnType() {
        launchWithFeed();
        feed(item("n2", "Training ground tour", -HOUR, HOUR, ""));
        news().onRefresh();
        waitFor(() -> shownTitles().equals(List.of("Training ground tour")));
        // The refresh swaps the stored News row for the new item but leaves the Highlights row
        // from the first load.
        assertEquals(List.of("Highlights:Cup final goals", "News:Training ground tour"), stored());
    }

    @Test
    public void failedRefreshKeepsTheItemsAndSaysSo() throws Exception {
        launchWithFeed();
        // A 500 reply, and then a dead server, must each raise the same toast. ShadowToast.reset()
        // in between makes the second wait need a new toast. Throughout, the shown and stored
        // items stay as they were.
        answers.put("/News", new MockResponse().setResponseCode(500));
        news().onRefresh();
        waitFor(() -> "Unable to update, please check internet connection.".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        server.shutdown();
        news().onRefresh();
        waitFor(() -> "Unable to update, please check internet connection.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("Manager interview"), shownTitles());
        assertEquals(2, stored().size());
    }

    @Test
    public void tapIsRefusedWhenTheSubscriptionIsUnpaidOrUnreachable() throws Exception {
        subscription("Inactive");
        launchWithFeed();
        tapFirst();
        // An "Inactive" status refuses the tap; once the server is down the check cannot be made,
        // so a connection error is shown instead. In neither case is a player started.
        waitFor(() -> "Invalid Subscription".equals(dialogTitle()));
        server.shutdown();
        tapFirst();
        waitFor(() -> "Connection Error".equals(dialogTitle()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tapWithPaidSubscriptionLooksUpTheStreamAndStartsThePlayer() throws Exception {
        subscription("Active");
        launchWithFeed();
        // These JVM proxy properties send plain-HTTP requests for other hosts through the mock
        // server, so the stream lookup, which is addressed elsewhere, reaches the dispatcher.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            tapFirst();
            // No manifest answer is set yet, so the lookup gets a 404 and the video error toast is
            // shown.
            waitFor(() -> "There was a problem loading the video. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
            // The manifest key holds the item's id n1. Its HLS and MP4 addresses become the player
            // intent's url and mp4 extras, with the item title as title.
            answers.put("/manifests/101/n1/", new MockResponse().setBody("{\"HLS\":\"http://cdn.example/n1.m3u8\",\"MP4\":\"http://cdn.example/n1.mp4\"}"));
            tapFirst();
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        } finally {
            // These properties are process-wide, so they are cleared to keep later tests from
            // being proxied.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoExoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://cdn.example/n1.m3u8", intent.getStringExtra("url"));
        assertEquals("http://cdn.example/n1.mp4", intent.getStringExtra("mp4"));
        assertEquals("Manager interview", intent.getStringExtra("title"));
    }
}
