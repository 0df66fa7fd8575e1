/*
 * Shows the live audio commentary screen: a play/pause button, an optional logo, and the
 * next-match details stored in shared preferences. Pressing play may first run an async
 * subscription check (at most once every six hours). It then resolves a stream URL and starts the
 * LiveCommentaryPlayer service. The button icon follows LiveCommentaryPlayer's static PLAYING flag
 * and is refreshed on resume and on local broadcasts from the player. Match details are fetched
 * through Retrofit, cached in preferences with a three-hour expiry time, and redrawn from that
 * cache by updateMatchDetails.
 */
package uk.co.tallevel.fliplayer.view.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

import uk.co.tallevel.fliplayer.PlayerActivity;
import uk.co.tallevel.fliplayer.PlayerApplication;
import uk.co.tallevel.fliplayer.R;
import uk.co.tallevel.fliplayer.mpp.AsyncCheckSubscription;
import uk.co.tallevel.fliplayer.mpp.StreamAsyncVideo;
import uk.co.tallevel.fliplayer.net.StatusService;
import uk.co.tallevel.fliplayer.net.model.MatchStatus;
import uk.co.tallevel.fliplayer.service.LiveCommentaryPlayer;
import uk.co.tallevel.fliplayer.view.common.BrandedDialog;
import uk.co.tallevel.fliplayer.view.common.GAFragment;

/**
 * A {@link Fragment} subclass showing the view for the audio commentary Fragment
 */
public class AudioFragment extends GAFragment implements Callback<MatchStatus> {
    private Drawable playIcon;
    private Drawable pauseIcon;
    private ImageView playPauseButton;
    private TextView dateText;
    private TextView vsText;
    private TextView nextMatchText;
    /**
     * Receives the player's state-change broadcasts only between onResume and onPause, and
     * re-reads the static flag rather than anything in the intent.
     */
    private final BroadcastReceiver playingStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePlayPauseIcon();
        }
    };

   public static AudioFragment newInstance() {
       return new AudioFragment();
   }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The refresh item forces a match-status request regardless of the cached expiry time.
        if (item.getItemId() == R.id.fragment_audio_menu_refresh) {
            refreshMatchDetails();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items already in the menu, so while this fragment supplies the menu only the
        // items from its own menu resource are shown.
        menu.clear();
        inflater.inflate(R.menu.audio_fragment_menu, menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_audio_popup, container, false);

        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.fragment_audio_popup_container);
        // Color.parseColor throws IllegalArgumentException if the inherited colour string is not a
        // valid colour, so the view cannot be built with a bad value.
        layout.setBackgroundColor(Color.parseColor(textPrimary));
        view.setBackgroundColor(Color.parseColor(textPrimary));
        //Add listener for play/pause
        playPauseButton = (ImageView)view.findViewById(R.id.fragment_audio_popup_play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPausePressed();
            }
        });

        //Get play and pause icons and colour them as appropriate
        playIcon = getResources().getDrawable(R.drawable.ic_play_circle_outline_black_48dp);
        pauseIcon = getResources().getDrawable(R.drawable.ic_pause_circle_outline_black_48dp);
        // Multiplying and adding the same colour turns black pixels into that colour, since 0 * c
        // + c = c. The black icons therefore take the primary colour while their transparency is
        // kept.
        ColorFilter cf = new LightingColorFilter(Color.parseColor(primaryColor), Color.parseColor(primaryColor));
        playIcon.setColorFilter(cf);
        pauseIcon.setColorFilter(cf);
        //Sort out Club/Player logo image
        ImageView playerLogo = (ImageView) view.findViewById(R.id.fragment_audio_popup_player_logo);
        // A fliId of "-1" means there is no logo, so the image view is removed from the layout.
        if (!fliId.equals("-1")) {
            // getIdentifier returns 0 when no drawable named "player_t" plus the id exists. In
            // that case the view stays visible with whatever the layout gives it. A drawable that
            // is found must be a BitmapDrawable for the cast to work.
            int imgIndex = getResources().getIdentifier("player_t" + fliId, "drawable", getActivity().getPackageName());
            if (imgIndex != 0) {
                Drawable d = getResources().getDrawable(imgIndex);
                Bitmap playerIcon = ((BitmapDrawable) d).getBitmap();
                playerLogo.setImageBitmap(playerIcon);
            }
        } else {
            //No player icon to show - So hide the icon view
            playerLogo.setVisibility(View.GONE);
        }
        playerLogo.setBackgroundColor(getResources().getColor(R.color.black));

        nextMatchText = (TextView) view.findViewById(R.id.fragment_audio_popup_text);
        nextMatchText.setTypeface(PlayerApplication.dosisLight);
        nextMatchText.setTextColor(Color.parseColor(primaryColor));

        vsText = (TextView) view.findViewById(R.id.fragment_audio_popup_vs);
        vsText.setTypeface(PlayerApplication.dosisLight);
        vsText.setTextColor(Color.parseColor(primaryColor));

        dateText = (TextView) view.findViewById(R.id.fragment_audio_popup_date);
        dateText.setTypeface(PlayerApplication.dosisLight);
        dateText.setTextColor(Color.parseColor(primaryColor));

        TextView disclaimer = (TextView) view.findViewById(R.id.fragment_audio_popup_disclaimer);
        disclaimer.setTypeface(PlayerApplication.dosisLight);
        disclaimer.setTextColor(Color.parseColor(primaryColor));

        // Fills the text from cached preferences straight away, before any network refresh. It
        // must come after all four views above are assigned, because it uses every one of them.
        updateMatchDetails();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The button icon is set on every resume because playback may have started or stopped
        // while the fragment was not visible; while resumed, the player's broadcasts keep it set.
        updatePlayPauseIcon();
        // Registration here is paired with unregistration in onPause, so broadcasts never reach a
        // fragment that is not resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playingStateReceiver, new IntentFilter(LiveCommentaryPlayer.PLAYING_STATE_CHANGE));
        // The stored value is an expiry time (now plus three hours, written in onResponse), not
        // the time of the last fetch. The default of -1 is always below the current time, so the
        // first resume always fetches.
        long lastUpdate = preferences.getLong("MATCH_LAST_UPDATE", -1);
        if (lastUpdate < System.currentTimeMillis()) {
            //Data is stale so update
            refreshMatchDetails();
        }
    }

    @Override
    public void onPause() {
        // Must mirror the registration in onResume; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playingStateReceiver);
        super.onPause();
    }

    /**
     * Reads LiveCommentaryPlayer's static PLAYING flag. It runs from onResume, the broadcast
     * receiver and nowhere else, so it expects playPauseButton to be set already by onCreateView.
     */
    private void updatePlayPauseIcon() {
        if (LiveCommentaryPlayer.PLAYING) {
            //Show the pause button
            playPauseButton.setImageDrawable(pauseIcon);
        } else {
            playPauseButton.setImageDrawable(playIcon);
        }
    }

    @Override
    protected String getScreenName() {
        return preferences.getString("CLUB_CLUB_NAME", "Unknown") + " - Commentary";
    }

    private void startAudio() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Audio")
                .setAction("Play")
                .setLabel(preferences.getString("CLUB_CLUB_NAME", "Unknown")).build());
        //Start the audio
        showShortToast("Live commentary playback is starting");
        //Change button to a stop button
        playPauseButton.setImageDrawable(pauseIcon);
        // The token is simply appended to the base URL, so the base must already end where the
        // token belongs. Missing preferences give empty strings.
        String urlBase = preferences.getString("CLUB_LIVE_AUDIO_URL", "");
        String token = preferences.getString("PREF_MPP_TOKEN", "");

        //Add the account token to url
        String urlToPlay = urlBase + token;
        //Now we do a call for the async url
        final Context context = getActivity();
        // Only the hls URL is kept; the mp4 value is ignored. The context is captured once so both
        // callbacks use the activity that was current when play was pressed.
        StreamAsyncVideo streamLookup = new StreamAsyncVideo(context, urlToPlay, new StreamAsyncVideo.Callback() {
            @Override
            public void success(String hls, String mp4) {
                //Save the stream URL for the player service
                preferences.edit().putString("CLUB_CURRENT_LIVE_AUDIO_URL", hls).apply();
                //Start service
                context.startService(new Intent(context, LiveCommentaryPlayer.class));
            }

            @Override
            public void failed() {
                //That has failed so error
                Toast.makeText(context, "There was a problem loading the commentary. Please try again.", Toast.LENGTH_LONG).show();
                // The icon was set to pause before the lookup, so a failed lookup must put it back
                // to play.
                playPauseButton.setImageDrawable(playIcon);
            }
        });
        // The player service is started only from the success callback, never directly here.
        streamLookup.execute();

    }

    private void checkSubscription() {
        // LAST_CHECK defaults to 0, so a missing value always triggers a check. The constant is 6
        // * 60 * 60 * 1000 = 21,600,000 ms.
        long last = preferences.getLong("LAST_CHECK", 0);
        // Re-check the subscription if the last check is older than six hours
        if (last + 21600000L < System.currentTimeMillis()) {
            final Context context = getActivity();
            //Check subscription because the subscription is out of date

            AsyncCheckSubscription subscriptionCheck = new AsyncCheckSubscription(context, PlayerApplication.getUUID(context), new AsyncCheckSubscription.Callback() {
                // Only a successful check continues to playback. All other outcomes show a dialog
                // and leave the button as it was.
                @Override
                public void success(String response, boolean isNewAPI) {
                    //start playing
                    startAudio();
                }

                @Override
                public void invalidSubscription(String response, boolean isNewAPI) {
                    // Newer API responses get a generic message. Older ones are searched
                    // case-insensitively for "geoblocked" to tell location blocking apart from an
                    // invalid subscription.
                    if (isNewAPI) {
                        BrandedDialog.createSimpleBrandedDialog("Invalid Subscription", "Please check you have a valid subscription.", context).show();
                    } else { //otherwise it could be geo blocked or invalid subscription
                        if (response.toLowerCase().contains("geoblocked")) {
                            //GeoBlocked
                            BrandedDialog.createSimpleBrandedDialog("Error", "Sorry this service cannot be used at your location due to licensing issues.", context).show();
                        } else {
                            //invalid subscription
                            BrandedDialog.createSimpleBrandedDialog("Invalid Subscription", "Please check you have a valid subscription.", context).show();
                        }
                    }
                }

                @Override
                public void invalidLogin() {
                    BrandedDialog.createSimpleBrandedDialog("Invalid Login", "Please check your login details", context).show();
                }

                @Override
                public void noInternet() {
                    BrandedDialog.createSimpleBrandedDialog("Connection Error", "Sorry unable to verify subscription, please check your internet connection", context).show();
                }

                @Override
                public void cancelled() {
                    // The LINK action casts the host to PlayerActivity, so this fragment must be
                    // hosted by that activity or the click throws ClassCastException.
                    BrandedDialog.createBrandedSelectDialog("No Account", "Sorry, you have not yet linked your Player Account", getActivity(), "LINK", new BrandedDialog.AlertClick() {
                        @Override
                        public void onClick(final View v) {
                            ((PlayerActivity) getActivity()).openAccountPage();
                        }
                    }).show();
                }
            });

            subscriptionCheck.execute();
        } else {
            //Start Commentary
            startAudio();
        }
    }

    private void playPausePressed() {
        //Depending on playing state do different things
        if (LiveCommentaryPlayer.PLAYING) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Audio")
                    .setAction("Stop")
                    .setLabel(preferences.getString("CLUB_CLUB_NAME", "Unknown")).build());
            // The icon is switched straight away instead of waiting for the player's broadcast.
            getActivity().stopService(new Intent(getActivity(), LiveCommentaryPlayer.class));
            showShortToast("Live commentary playback has stopped");
            //Change button to a play button
            playPauseButton.setImageDrawable(playIcon);
        } else {
            // Playback never starts directly from the button; it always goes through the
            // subscription check, which may skip the network call.
            checkSubscription();
        }
    }

    //Call to the Match Status API
    private void refreshMatchDetails() {
        // Retrofit is built on every refresh from the current preference value. Retrofit rejects a
        // base URL that does not end in "/".
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(preferences.getString("STATUS_API_URL", "https://assets.streaming.example/"))
                .addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = retrofitBuilder.build();
        StatusService service = retrofit.create(StatusService.class);
        // enqueue runs the request off the main thread, and on Android Retrofit delivers
        // onResponse and onFailure on the main thread, which lets them touch views.
        Call<MatchStatus> call = service.getMatchStatus(clubId);
        call.enqueue(this);
    }

    @Override
    public void onResponse(Call<MatchStatus> call, Response<MatchStatus> response) {
        // isAdded guards getString below, which throws when the fragment is not attached to an
        // activity.
        if (!response.isSuccessful() || !isAdded()) {
            showShortToast("Unable to update Next Match Details");
            return;
        }
        MatchStatus matchStatus = response.body();
        // The kick-off value is treated as epoch milliseconds, because Date(long) expects
        // milliseconds.
        long ko = matchStatus.getFixtureKickOff();
        // Gives English weekday and month names, a two-digit day, and an unpadded 24-hour time
        // such as 9:05, always shown in UK time whatever the device zone.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMMM - H:mm", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        // A kick-off of zero or less means there is no fixture, so both date and vs become null.
        String date = matchStatus.getFixtureKickOff() > 0 ? sdf.format(new Date(ko)) : null;
        String vs = matchStatus.getFixtureKickOff() > 0 ? getString(R.string.vs, matchStatus.getFixtureHomeTeam(), matchStatus.getFixtureAwayTeam()) : null;
        // Putting a null string removes the key, so a later read returns the default "" and
        // updateMatchDetails hides the fixture views.
        preferences.edit()
                .putString("MATCH_KICK_OFF", date)
                .putString("MATCH_VS",vs)
                .putLong("MATCH_LAST_UPDATE", System.currentTimeMillis() + ((long)3*(60*60*1000)))
                .apply();
        updateMatchDetails();
        showShortToast("Updated Next Match Details");
    }

    @Override
    public void onFailure(Call<MatchStatus> call, Throwable t) {
        // Only logs and toasts; the cached preferences and displayed details stay unchanged.
        Timber.e(t, t.getMessage());
        showShortToast("Unable to update Next Match Details");
    }

    /**
     * The activity can be null when a network callback arrives after detachment, so the toast is
     * skipped then.
     */
    private void showShortToast(final String message) {

        FragmentActivity activity = getActivity();
        if(activity != null){
            Toast toast = Toast.makeText(activity,
                    message,
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private void updateMatchDetails() {
        long lastUpdate = preferences.getLong("MATCH_LAST_UPDATE", -1);
        String kickoff = preferences.getString("MATCH_KICK_OFF", "");
        // Details show only after at least one successful fetch with a real fixture. For example,
        // lastUpdate = -1 hides them, and a kick-off of 0 stores no date and hides them too. When
        // hidden, the play button is hidden as well and the text switches to the
        // no-upcoming-matches string.
        boolean included = lastUpdate > -1 && !kickoff.isEmpty();
        int visibility = included ? View.VISIBLE : View.GONE;
        nextMatchText.setText(included ? R.string.next_match : R.string.no_upcoming_matches);
        playPauseButton.setVisibility(visibility);
        vsText.setVisibility(visibility);
        vsText.setText(preferences.getString("MATCH_VS", ""));
        dateText.setVisibility(visibility);
        dateText.setText(kickoff);
    }
}
