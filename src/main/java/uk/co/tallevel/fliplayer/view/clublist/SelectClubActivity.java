/*
 * Lets the user pick a club from a list parsed out of a bundled JSON asset, filtered live by the
 * action-bar search field. Tapping a club first writes its identifiers, colours and derived media
 * URLs to the "fliPlayer.pref" shared preferences. It then shows a BrandedDialog, which reads
 * those same preferences for its colours. Confirming either opens PlayerActivity and finishes this
 * screen or, when ClubAppService says so, shows a second dialog offering the club's own app on the
 * Play Store. The analytics tracker gets its screen name in onCreate and a view hit on each
 * resume.
 */
package uk.co.tallevel.fliplayer.view.clublist;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.tallevel.fliplayer.PlayerActivity;
import uk.co.tallevel.fliplayer.PlayerApplication;
import uk.co.tallevel.fliplayer.R;
import uk.co.tallevel.fliplayer.db.PlayerContentProvider;
import uk.co.tallevel.fliplayer.service.ClubAppService;
import uk.co.tallevel.fliplayer.util.TypefaceSpan;
import uk.co.tallevel.fliplayer.util.Utils;
import uk.co.tallevel.fliplayer.view.common.BrandedDialog;

public class SelectClubActivity extends AppCompatActivity {
    /**
     * Holds every club parsed in onCreate; both search callbacks drive its filter, and the click
     * listener reads its items back by position.
     */
    ClubListAdapter clubListAdapter;
    ListView listView;
    Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select);

        /* Change status bar color on lollipop */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(Utils.darker(Color.parseColor("#E5171F"), 0.8f));

        // The list, adapter and click listener are set up here, but the search view that filters
        // the adapter is only wired in onCreateOptionsMenu, so filtering relies on clubListAdapter
        // already existing by then.
        listView = (ListView) findViewById(R.id.listview);

        // Get an adapter and assign it to the view
        clubListAdapter = new ClubListAdapter(getApplicationContext(), extractFromJSON());
        listView.setAdapter(clubListAdapter);

        // Enable text filtering (search)
        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                final Club club = (Club) clubListAdapter.getItem(position);

                // Preferences are written before the dialog is built because BrandedDialog takes
                // its colours from them; nothing reverts them if the user leaves the dialog
                // without confirming.
                saveToPreferences(club);

                showConfirmationDialog(club, new Intent(SelectClubActivity.this, PlayerActivity.class));
            }
        });

        // The screen name set here is the one the hit sent in onResume is recorded under.
        tracker = ((PlayerApplication) getApplication()).getTracker();
        tracker.setScreenName("Select Club");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select, menu);

        final ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E5171F")));
        customiseBarTitle(bar, "   Player", Color.WHITE);
        bar.setDisplayShowHomeEnabled(true);
        bar.setIcon(R.drawable.ic_launcher);
        // Search Manager
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint("Select Club");

        // The inner text field is looked up by the androidx id search_src_text so that its
        // typeface and colour match the white action-bar title.
        SearchView.SearchAutoComplete theTextArea = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        theTextArea.setTypeface(PlayerApplication.dosisLight);
        theTextArea.setTextColor(Color.WHITE);

        // The searchable info ties the view to this activity's search configuration;
        // setIconifiedByDefault(false) keeps the field expanded instead of collapsed to an icon.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        // Both callbacks filter the adapter and return true; returning true from the submit
        // callback marks the query as handled, so the SearchView does not launch its default
        // search intent.
        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                clubListAdapter.getFilter().filter(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                clubListAdapter.getFilter().filter(query);
                return true;
            }

        };
        searchView.setOnQueryTextListener(textChangeListener);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds one Club per element of the asset's top-level JSON array, copying fifteen keys. Every
     * key must be present, because getString and getLong throw when one is missing or when PHASES
     * is not a number. Any JSONException, whether from the whole text or from a single entry,
     * discards the partial list, and the method returns null rather than an empty list.
     */
    private ArrayList<Club> extractFromJSON() {
        ArrayList<Club> clubs = new ArrayList<>();

        try {
            final JSONArray array = new JSONArray(Utils.loadJSONFromAsset(this));

            for (int i = 0; i < array.length(); i++) {
                JSONObject clubJSON = array.getJSONObject(i);

                Club club = new Club();
                club.setName(clubJSON.getString("NAME"));
                club.setShortName(clubJSON.getString("SHORT"));
                club.setOptaId(clubJSON.getString("OPTA"));
                club.setFliId(clubJSON.getString("FLI"));
                club.setStreamId(clubJSON.getString("STREAM"));
                club.setPrimaryColour(clubJSON.getString("PRIMARY"));
                club.setSecondaryColour(clubJSON.getString("SECONDARY"));
                club.setTextPrimary(clubJSON.getString("TEXT"));
                club.setInverted(clubJSON.getString("INVERTED"));
                club.setPlayer(clubJSON.getString("PLAYER"));
                club.setVideo(clubJSON.getString("VIDEO"));
                club.setAudio(clubJSON.getString("AUDIO"));
                club.setAndroid(clubJSON.getString("ANDROID"));
                club.setIphone(clubJSON.getString("IPHONE"));
                club.setApiSwitch(clubJSON.getLong("PHASES"));

                clubs.add(club);
            }
        } catch (JSONException e) {
            clubs = null;
        }

        return clubs;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume sends a screen view hit under the name set in onCreate.
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Writes the chosen club to fliPlayer.pref, the file that BrandedDialog and GAFragment read
     * their colours and ids from. Three media URLs are built from the stream id rather than
     * copied, and the club's VIDEO and AUDIO fields are not stored.
     */
    private void saveToPreferences(Club club) {
        final SharedPreferences sharedPref = getSharedPreferences(
                "fliPlayer.pref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();

        // save club name
        editor.putString("CLUB_CLUB_NAME", club.getName());

        // save short name
        editor.putString("CLUB_SHORT_NAME", club.getShortName());

        // save opta ID
        editor.putString("CLUB_OPTA_ID", club.getOptaId());

        // save fli ID
        editor.putString("CLUB_FLI_ID", club.getFliId());

        // save stream ID
        editor.putString("CLUB_STREAM_ID", club.getStreamId());

        // save primary colour
        editor.putString("CLUB_PRIMARY_COLOUR", club.getPrimaryColour());

        // save text primary
        editor.putString("CLUB_TEXT_PRIMARY", club.getTextPrimary());

        // save secondary colour
        editor.putString("CLUB_SECONDARY_COLOUR", club.getSecondaryColour());

        // save inverted value for badge
        editor.putString("CLUB_INVERTED", club.getInverted());

        // save player url
        editor.putString("CLUB_PLAYER_URL", club.getPlayer());

        // save video url for news
        final String newsUrl = "http://video.example/articles/" + club.getStreamId()
                + "/0/100/News";
        editor.putString("CLUB_VIDEO_NEWS_URL", newsUrl);

        // save video url for highlights
        final String highlightsUrl = "http://video.example/articles/" + club
                .getStreamId()
                + "/0/100/Highlights";
        editor.putString("CLUB_VIDEO_HIGHLIGHTS_URL", highlightsUrl);

        // save audio commentary link
        final String audio = "http://video.example/commentary/" + club.getStreamId
                () + "?sessionId=";
        editor.putString("CLUB_LIVE_AUDIO_URL", audio);

        // save android link
        editor.putString("CLUB_ANDROID_LINK", club.getAndroid());

        // save iphone link
        editor.putString("CLUB_IPHONE_LINK", club.getIphone());

        // update the last json update time
        editor.putLong("LAST_JSON_UPDATE_KEY", PlayerApplication.LAST_JSON_UPDATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the dialog built right after this method already reads the new club's colours.
        editor.apply();

        // remove the stored video highlights
        try {
            // Passes an empty selection and no arguments to the provider's delete for the
            // videoHighlights path; any exception is swallowed, so a failure here does not stop
            // the club from being selected.
            getContentResolver().delete(PlayerContentProvider.CONTENT_URI.buildUpon().appendPath
                    ("videoHighlights").build(), "", null);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Applies the Dosis-Light typeface and the given colour as two spans over the whole title;
     * both ranges end at the title length, which equals s.length().
     */
    private void customiseBarTitle(ActionBar bar, final String title, int color) {
        SpannableString s = new SpannableString(title);
        s.setSpan(new TypefaceSpan(this, "Dosis-Light.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(color), 0 , title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        bar.setTitle(s);
    }

    /**
     * No left-button text is set, so the left button keeps the layout's own label and only
     * dismisses. BrandedDialog has already dismissed the dialog by the time the confirm callback
     * runs.
     */
    private void showConfirmationDialog(final Club club, final Intent intent) {
        // getIdentifier returns 0 when no drawable is named after the Opta id, and BrandedDialog
        // then falls back to its default shield icon.
        final int imgIndex = getApplicationContext().getResources().getIdentifier(club.getOptaId(),
                "drawable", getApplicationContext().getPackageName());
        new BrandedDialog.Builder(this)
                .image(imgIndex)
                .inverted(club.getInverted().equals("YES"))
                .title(club.getName())
                .message(getString(R.string.activity_club_select_confirm))
                .rightButton(getString(R.string.change_club_confirm_button))
                .rightButtonClick(new BrandedDialog.AlertClick() {
                    @Override
                    public void onClick(View v) {
                        // Check if we should prompt user to download the club app
                        if (ClubAppService.shouldShowClubAppPrompt(club.getAndroid(),
                                SelectClubActivity.this)) {
                            showClubAppPrompt(club, intent);
                        } else {
                            // Finishing removes this picker, so leaving the player does not return
                            // to it.
                            startActivity(intent);
                            finish();
                        }
                    }
                })
                .build()
                .getAlert()
                .show();
    }

    /**
     * Second dialog, offering the club's own Android app. Not now proceeds exactly like a plain
     * confirmation. Show me opens the Play Store URL formatted with the club's ANDROID value, but
     * it neither starts the player nor finishes, so the user comes back to the club list with the
     * new club already saved.
     */
    private void showClubAppPrompt(final Club club, final Intent intent) {
        final int imgIndex = getApplicationContext().getResources().getIdentifier(club.getOptaId(),
                "drawable", getApplicationContext().getPackageName());
        new BrandedDialog.Builder(this)
                .image(imgIndex)
                .inverted(club.getInverted().equals("YES"))
                .title(getString(R.string.change_club_view_app_title, club.getName()))
                .message(getString(R.string.change_club_view_app_message))
                .leftButton(getString(R.string.change_club_not_now_button))
                .leftButtonClick(new BrandedDialog.AlertClick() {
                    @Override
                    public void onClick(View v) {
                        startActivity(intent);
                        finish();
                    }
                })
                .rightButton(getString(R.string.change_club_show_me_button))
                .rightButtonClick(new BrandedDialog.AlertClick() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_store_url, club.getAndroid())));
                        startActivity(i);
                    }
                })
                .build()
                .getAlert()
                .show();
    }
}
