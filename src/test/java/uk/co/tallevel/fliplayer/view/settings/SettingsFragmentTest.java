/*
 * Opens the settings tab of PlayerActivity under Robolectric and checks what each row shows and
 * starts: the official club app row, change club, feedback, sign-up or subscription depending on
 * whether an account is linked, and the about page. Rows are clicked through their views. Each
 * outcome is read from the intents Robolectric records, from the fragment in fragment_container,
 * or from stored preferences and content provider rows.
 */
package uk.co.tallevel.fliplayer.view.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import uk.co.tallevel.fliplayer.AppTest;
import uk.co.tallevel.fliplayer.PlayerActivity;
import uk.co.tallevel.fliplayer.R;
import uk.co.tallevel.fliplayer.db.PlayerContentProvider;
import uk.co.tallevel.fliplayer.service.LiveCommentaryPlayer;
import uk.co.tallevel.fliplayer.view.clublist.SelectClubActivity;

/** Jobs 8 and 11: the settings tab's rows and the about page they open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends AppTest {

    private PlayerActivity activity;

    @Before
    public void setUp() {
        answerNotFound();
        chooseClub();
    }

    private void openSettings() {
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // The first idle lets the activity finish its posted startup work so the pager has its
        // pages before page 3 is selected; the second lets the settings page lay out.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) activity.findViewById(R.id.fragment_view_pager)).setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Returns the next intent started after the click, or null if none was started. It also
     * removes the intent from Robolectric's record, so the next call sees only later ones.
     */
    private Intent clickAndGetStarted(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void clubAppRowShowsOnlyWhileAppIsMissing() {
        // CLUB_ANDROID_LINK names the club's app package. While no package of that name is
        // installed, the row is shown and opens the market details page for that package.
        preferences.edit().putString("CLUB_ANDROID_LINK", "uk.example.club1.app").commit();
        openSettings();
        assertEquals(View.VISIBLE, view(R.id.settings_official).getVisibility());
        assertEquals("The Official Redford Rovers App", ((TextView) view(R.id.settings_official_title)).getText().toString());
        Intent market = clickAndGetStarted(R.id.settings_official);
        assertEquals("market://details?id=uk.example.club1.app", market.getDataString());

        PackageInfo app = new PackageInfo();
        app.packageName = "uk.example.club1.app";
        // A fresh activity is built after the package is installed, because the row's visibility
        // is decided when the settings page is created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        openSettings();
        assertEquals(View.GONE, view(R.id.settings_official).getVisibility());
    }

    @Test
    public void changeClubClearsEverythingAndReturnsToClubList() {
        linkAccount();
        openSettings();
        assertEquals(View.GONE, view(R.id.settings_official).getVisibility());
        ContentValues video = new ContentValues();
        video.put("video_id", "x1");
        video.put("image", "");
        video.put("type", "News");
        ContentResolver resolver = activity.getContentResolver();
        Uri videos = PlayerContentProvider.CONTENT_URI.buildUpon().appendPath("videoHighlights").build();
        // A stored video row lets the test check that changing club also empties the
        // videoHighlights table.
        resolver.insert(videos, video);

        view(R.id.settings_choose_layout).performClick();
        // Cancelling the confirmation dialog must leave the chosen club in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.select_dialog_cancel).performClick();
        assertEquals("Redford Rovers", preferences.getString("CLUB_CLUB_NAME", null));

        view(R.id.settings_choose_layout).performClick();
        TextView confirm = ShadowDialog.getLatestDialog().findViewById(R.id.select_dialog_confirm);
        assertEquals("CONFIRM", confirm.getText().toString());
        // Confirming starts SelectClubActivity and finishes this activity. It also stops the
        // LiveCommentaryPlayer service, sets FIRST_RUN to the string "true", and removes the club,
        // the account and the stored videos.
        confirm.performClick();

        assertEquals(SelectClubActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(LiveCommentaryPlayer.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals("true", preferences.getString("FIRST_RUN", null));
        assertFalse(preferences.contains("CLUB_CLUB_NAME"));
        assertFalse(preferences.contains("PREF_PLAYER_EMAIL"));
        // try-with-resources closes the cursor even when the assertion fails.
        try (Cursor cursor = resolver.query(videos, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void feedbackRowSendsMailToSupport() {
        openSettings();
        Intent chooser = clickAndGetStarted(R.id.settings_feedback_layout);
        // Feedback wraps an ACTION_SEND mail intent in a chooser; the mail intent is taken from
        // the chooser's EXTRA_INTENT and must carry exactly one recipient.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void signUpRowOpensClubPlayerSiteWithoutAccount() {
        openSettings();
        // With no linked account the subscription row is hidden and the sign-up row opens
        // CLUB_PLAYER_URL; with one, the rows swap and subscription shows SubFragment in
        // fragment_container.
        assertEquals(View.GONE, view(R.id.settings_subscription).getVisibility());
        Intent site = clickAndGetStarted(R.id.settings_sign_up);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(preferences.getString("CLUB_PLAYER_URL", null), site.getDataString());
    }

    @Test
    public void subscriptionRowShowsWithAccountAndOpensSubscription() {
        linkAccount();
        openSettings();
        assertEquals(View.GONE, view(R.id.settings_sign_up).getVisibility());
        view(R.id.settings_subscription).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SubFragment);
    }

    /**
     * Checks both the visible text and the URL of the first URLSpan in the Spanned text; if the
     * text has no span, the array access throws and the test fails.
     */
    private void assertLink(int id, String text, String url) {
        Spanned link = (Spanned) ((TextView) view(id)).getText();
        assertEquals(text, link.toString());
        assertEquals(url, link.getSpans(0, link.length(), URLSpan.class)[0].getURL());
    }

    @Test
    public void aboutRowShowsAboutWithItsTextsAndLinks() {
        openSettings();
        // The about row replaces the container's fragment with AboutFragment; its title, main text
        // and two links are then read from the new views.
        view(R.id.settings_about_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AboutFragment);
        assertEquals("ABOUT", ((TextView) view(R.id.about_title)).getText().toString());
        assertTrue(((TextView) view(R.id.fragment_about_main)).getText().toString().startsWith("Video news"));
        assertLink(R.id.fragment_about_tc_text, "Terms and Conditions",
                "http://mobile.sportsapp.example/global/term-of-use.aspx");
        assertLink(R.id.fragment_about_privacy, "Privacy Policy",
                "http://mobile.sportsapp.example/global/privacy-policy.aspx");
    }
}
