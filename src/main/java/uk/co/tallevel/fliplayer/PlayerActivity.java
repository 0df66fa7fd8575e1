/*
 * Hosts the single fragment container and themes the action bar from club settings kept in the
 * shared preferences file. Creation and resume rebuild the fragment stack so that MainFragment
 * sits alone at its root. The switchTo methods push setup, about and sub screens on top of it, or
 * hand playback to a separate video activity. On resume, if the stored data stamp differs from the
 * constant in PlayerApplication, it clears highlight rows, reparses the club list from
 * Utils.loadJSONFromAsset, rewrites the chosen club's preferences and stores the new stamp. The
 * menu and title bar read the keys that saveToPreferences writes.
 */
package uk.co.tallevel.fliplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import uk.co.tallevel.fliplayer.db.PlayerContentProvider;
import uk.co.tallevel.fliplayer.util.TypefaceSpan;
import uk.co.tallevel.fliplayer.util.Utils;
import uk.co.tallevel.fliplayer.view.MainFragment;
import uk.co.tallevel.fliplayer.view.clublist.Club;
import uk.co.tallevel.fliplayer.view.settings.AboutFragment;
import uk.co.tallevel.fliplayer.view.settings.PlayerSetupFragment;
import uk.co.tallevel.fliplayer.view.settings.SubFragment;
import uk.co.tallevel.fliplayer.view.video.NativeMP4VideoPlayerActivity;
import uk.co.tallevel.fliplayer.view.video.exoplayer.VideoExoActivity;

/**
 * Needs a theme that provides an action bar, because loadPreferences calls methods on
 * getSupportActionBar() directly.
 */
public class PlayerActivity extends AppCompatActivity {

    static {
        // Runs once when the class loads, before any instance exists, so AppCompat can load vector
        // drawables from resources for every instance created afterwards.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private SharedPreferences preferences;

    /**
     * Club colours as hex strings such as "#000000", filled only by loadPreferences;
     * onCreateOptionsMenu depends on loadPreferences having run before it parses textPrimary.
     */
    String primaryColor;
    String secondaryColor;
    String textPrimary;
    /**
     * Only the exact value "YES" makes loadPreferences tint the club logo.
     */
    String inverted;
    /**
     * Set true in onCreate and false in onDestroy; being static, it is one flag shared by every
     * instance and by any class that reads it.
     */
    public static boolean RUNNING = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RUNNING = true;

        // Kept for the first-run check here and the update check in onResume; other methods open
        // the same file again by name.
        preferences = getSharedPreferences(PlayerApplication.PREF_FILE, Context.MODE_PRIVATE);

        setContentView(R.layout.activity_main_content);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Clears the screens that the switchTo methods pushed, before the main fragment is put back.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment mainFragment = Fragment.instantiate(this, MainFragment.class.getName(), null);
        fragmentTransaction.replace(R.id.fragment_container, mainFragment);
        fragmentTransaction.commit();

        // Mark the first run as done.
        if (preferences.getString(PlayerApplication.FIRST_RUN, "true").equals("true")) {
            // The flag is stored as the strings "true"/"false", not as a boolean; a missing key
            // reads as "true", so a fresh install writes "false" once and later creations skip
            // this edit.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PlayerApplication.FIRST_RUN, "false");
            editor.apply();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Must come before the tint below because it fills textPrimary; it also restyles the bar,
        // so every menu creation reapplies the club theme.
        loadPreferences();
        Drawable drawable = menu.findItem(R.id.action_bar_commentary).getIcon();
        MenuItem mitem = menu.findItem(R.id.action_bar_commentary);
        // LightingColorFilter multiplies each channel by textPrimary and then adds textPrimary,
        // clamped at 255. With the default "#ffffff", a red value of 0 becomes 0*255/255+255 =
        // 255, so the whole icon turns white while alpha keeps its shape.
        ColorFilter filter= new LightingColorFilter(Color.parseColor(textPrimary), Color.parseColor(textPrimary));
        drawable.setColorFilter(filter);
        mitem.setIcon(drawable);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_bar_commentary) {
            // A null result means no view with that id is in the current layout, so the main
            // fragment is restored first.
            ViewPager vp = (ViewPager) findViewById(R.id.fragment_view_pager);
            try {
                if (vp == null) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    Fragment mainFragment = Fragment.instantiate(this, MainFragment.class.getName(), null);
                    fragmentTransaction.replace(R.id.fragment_container, mainFragment);
                    fragmentTransaction.commit();
                    // commit() is asynchronous; the pager only exists once it has run.
                    getSupportFragmentManager().executePendingTransactions();
                }
                vp = (ViewPager) findViewById(R.id.fragment_view_pager);
                // Pages are counted from the end, so with 5 pages this selects index 3, while
                // openAccountPage picks index 4. Any failure, such as a missing adapter, is logged
                // and the item is still reported as handled.
                vp.setCurrentItem(vp.getAdapter().getCount() - 2, true);
            }
            catch (Exception ex) {
                Timber.e(ex, "Exception switching to commentary fragment");
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Selects the last pager page with a smooth scroll; if the pager or its adapter is absent, the
     * exception is swallowed and nothing changes.
     */
    public void openAccountPage() {
        try {
            ViewPager vp = (ViewPager) findViewById(R.id.fragment_view_pager);
            vp.setCurrentItem(vp.getAdapter().getCount() - 1, true);
        }
        catch (Exception ex) {}
    }

    /**
     * Reads the club title, logo id and colours, falling back to a black bar with white text, and
     * applies them to the bar, its icon and the status bar. Color.parseColor throws if a stored
     * colour is in a format it does not accept.
     */
    private void loadPreferences() {
        SharedPreferences sharedPref = getSharedPreferences(PlayerApplication.PREF_FILE, Context.MODE_PRIVATE);
        String selectedTitle = sharedPref.getString(PlayerApplication.CLUB_SHORT_NAME, "EFL Digital PlayerHD");
        String selectedOptaId = sharedPref.getString(PlayerApplication.CLUB_OPTA_ID,"0");
        primaryColor = sharedPref.getString(PlayerApplication.CLUB_PRIMARY_COLOUR, "#000000");
        textPrimary = sharedPref.getString(PlayerApplication.CLUB_TEXT_PRIMARY, "#ffffff");
        inverted = sharedPref.getString(PlayerApplication.CLUB_INVERTED, "NO");
        secondaryColor = sharedPref.getString(PlayerApplication.CLUB_SECONDARY_COLOUR, "#ffffff");
        ActionBar bar = getSupportActionBar();

        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(primaryColor)));
        // The three leading spaces separate the title from the logo icon.
        customiseBarTitle(bar, "   " + selectedTitle , Color.parseColor(textPrimary));
        bar.setDisplayShowHomeEnabled(true);
        Drawable logo = getResources().getDrawable(R.drawable.ic_shield_black_24dp);
        // The stored id is used as a drawable resource name; getIdentifier returns 0 when no
        // drawable has that name, which leaves the generic shield as the logo.
        int imgIndex = getResources().getIdentifier(selectedOptaId, "drawable", getPackageName());

        if (imgIndex != 0) {

            Bitmap icon = ((BitmapDrawable) getResources().getDrawable(imgIndex)).getBitmap();
            // The result is read as [height, width], the same order as the arguments, so
            // createScaledBitmap receives width iconSizes[1] and height iconSizes[0].
            int iconSizes[] = Utils.getIconSize(getApplicationContext(), icon.getHeight(), icon.getWidth());
            logo = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(icon, iconSizes[1], iconSizes[0], true));

            // Uses the same multiply-and-add filter as the menu icon, so a club marked "YES" shows
            // its logo in the text colour.
            if (inverted.equals("YES")) {
                ColorFilter filter = new LightingColorFilter(Color.parseColor(textPrimary), Color.parseColor(textPrimary));
                logo.setColorFilter(filter);
            }
        }

        bar.setIcon(logo);

        // Window.setStatusBarColor exists only from API 21; the secondary colour is first passed
        // through Utils.darker with factor 0.8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            getWindow().setStatusBarColor(Utils.darker(Color.parseColor(secondaryColor), 0.8f));

        }
    }

    /**
     * Added to the back stack, so Back returns to the previous screen; onCreate, onResume and the
     * commentary action clear such pushed screens.
     */
    public void switchToPlayerSetup() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment playerSetupFragment = Fragment.instantiate(this, PlayerSetupFragment.class.getName(), null);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.replace(R.id.fragment_container, playerSetupFragment);
        fragmentTransaction.commit();
    }

    /**
     * Manufacturer and device names are compared in lower case; one containing "htc" with a device
     * containing "m7" gets the native MP4 player, and every other device gets the Exo-based
     * activity, both with the caller's bundle as extras.
     */
    public synchronized void switchToPlayer(Bundle playerBundle) {
        if (Build.MANUFACTURER.toLowerCase().contains("htc") && Build.DEVICE.toLowerCase().contains("m7")) {
            Intent intent = new Intent(this, NativeMP4VideoPlayerActivity.class);
            intent.putExtras(playerBundle);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, VideoExoActivity.class);
            intent.putExtras(playerBundle);
            startActivity(intent);
        }
    }

    /**
     * Same back-stack push as switchToPlayerSetup, for the about screen.
     */
    public synchronized void switchToAbout() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment aboutFragment = Fragment.instantiate(this, AboutFragment.class.getName(), null);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.replace(R.id.fragment_container, aboutFragment);
        fragmentTransaction.commit();
    }

    /**
     * Same back-stack push as switchToPlayerSetup, for the sub screen.
     */
    public synchronized void switchToSub() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment subFragment = Fragment.instantiate(this, SubFragment.class.getName(), null);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.replace(R.id.fragment_container, subFragment);
        fragmentTransaction.commit();
    }

    /**
     * Both spans run from 0 to the full length, so the font file's typeface and the colour cover
     * the whole title.
     */
    private void customiseBarTitle(ActionBar ab, String customTitle, int color) {
        SpannableString s = new SpannableString(customTitle);
        s.setSpan(new TypefaceSpan(this, "Dosis-Light.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(color), 0, customTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ab.setTitle(s);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // -1 is returned when no stamp was ever stored; it never equals the constant, so the first
        // resume always runs the refresh.
        long lastJsonUpdate = preferences.getLong(PlayerApplication.LAST_JSON_UPDATE_KEY, -1);

        // The stamp is written at the end of this block, so later resumes skip it until the
        // constant in PlayerApplication changes.
        if (lastJsonUpdate != PlayerApplication.LAST_JSON_UPDATE ) {

            // Clears the provider's videoHighlights data, with an empty selection, before the club
            // settings are rewritten.
            getContentResolver().delete(PlayerContentProvider.CONTENT_URI.buildUpon().appendPath("videoHighlights").build(), "", null);

            ArrayList<Club> clubArray = extractFromJSON();

            // Matches on the stored club id, re-read for each club with "" as its default. Only
            // the first match is saved; with no match the old club preferences stay.
            for (Club club : clubArray) {
                if (club.getFliId().equals(preferences.getString(PlayerApplication.CLUB_FLI_ID, ""))) {
                    saveToPreferences(club);
                    break;
                }
            }

            // Rebuilds the screen as onCreate does, so the fragments are recreated after the
            // settings change.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Fragment mainFragment = Fragment.instantiate(this, MainFragment.class.getName(), null);
            fragmentTransaction.replace(R.id.fragment_container, mainFragment);
            fragmentTransaction.commit();

            // Written here as well as in saveToPreferences, because that method only runs when a
            // club matched.
            preferences.edit().putLong(PlayerApplication.LAST_JSON_UPDATE_KEY, PlayerApplication.LAST_JSON_UPDATE).apply();
        }
    }

    /**
     * Builds one Club per array element, in order. Every listed key must be present, with PHASES
     * numeric, since any JSONException discards the whole list and null is returned.
     */
    private ArrayList<Club> extractFromJSON() {
        ArrayList<Club> clubs = new ArrayList<>();

        try {
            JSONArray array = new JSONArray(Utils.loadJSONFromAsset(this));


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
        }
        catch(JSONException ex) {
            clubs = null;
        }

        return clubs;
    }

    /**
     * Copies the club's fields to preferences under the PlayerApplication keys, derives the news,
     * highlights and live-audio URLs from its stream id, and records the current data stamp.
     */
    private void saveToPreferences(Club clubIn) {
        SharedPreferences sharedPref = getSharedPreferences(PlayerApplication.PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PlayerApplication.CLUB_CLUB_NAME, clubIn.getName());
        editor.putString(PlayerApplication.CLUB_SHORT_NAME, clubIn.getShortName());
        editor.putString(PlayerApplication.CLUB_OPTA_ID, clubIn.getOptaId());
        editor.putString(PlayerApplication.CLUB_FLI_ID, clubIn.getFliId());
        editor.putString(PlayerApplication.CLUB_STREAM_ID, clubIn.getStreamId());
        editor.putString(PlayerApplication.CLUB_PRIMARY_COLOUR, clubIn.getPrimaryColour());
        editor.putString(PlayerApplication.CLUB_TEXT_PRIMARY, clubIn.getTextPrimary());
        editor.putString(PlayerApplication.CLUB_SECONDARY_COLOUR, clubIn.getSecondaryColour());
        editor.putString(PlayerApplication.CLUB_INVERTED, clubIn.getInverted());
        editor.putString(PlayerApplication.CLUB_PLAYER_URL, clubIn.getPlayer());
        // The news and highlights URLs differ only in their last path segment; both embed the
        // stream id followed by the fixed segments 0 and 100.
        editor.putString(PlayerApplication.CLUB_VIDEO_NEWS_URL, "http://media.example/articles/" + clubIn.getStreamId() + "/0/100/News");
        editor.putString(PlayerApplication.CLUB_VIDEO_HIGHLIGHTS_URL, "http://media.example/articles/" + clubIn.getStreamId() + "/0/100/Highlights");
        // The audio URL ends at "sessionId=" with no value.
        String audioURL = "http://media.example/commentary/" + clubIn.getStreamId() + "?sessionId=";
        editor.putString(PlayerApplication.CLUB_LIVE_AUDIO_URL, audioURL);
        editor.putString(PlayerApplication.CLUB_ANDROID_LINK, clubIn.getAndroid());
        editor.putString(PlayerApplication.CLUB_IPHONE_LINK, clubIn.getIphone());
        editor.putLong(PlayerApplication.LAST_JSON_UPDATE_KEY, PlayerApplication.LAST_JSON_UPDATE);
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RUNNING = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
