/*
 * Runs live HLS audio commentary as a started foreground service, kept alive by an ongoing
 * notification that shows the current status. onStartCommand builds a fresh ExoPlayer and hands a
 * callback to the HLS renderer builder; when renderers arrive, the audio renderer is prepared and
 * playback starts. Any renderer error, player error or end of stream schedules a rebuild three
 * seconds later on the service handler, so the stream keeps retrying until the service is
 * destroyed. A phone-state listener pauses on ringing or active calls and resumes when idle, and
 * the static PLAYING flag plus a local broadcast tell other screens whether the service is
 * running.
 */
package uk.co.tallevel.fliplayer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.util.PlayerControl;
import com.google.android.gms.analytics.Tracker;

import java.util.Random;

import timber.log.Timber;

import uk.co.tallevel.fliplayer.PlayerActivity;
import uk.co.tallevel.fliplayer.PlayerApplication;
import uk.co.tallevel.fliplayer.R;
import uk.co.tallevel.fliplayer.service.exoplayer.HLSAudioRendererBuilder;
import uk.co.tallevel.fliplayer.util.Utils;

public class LiveCommentaryPlayer extends Service implements
        ExoPlayer.Listener{

    /**
     * One fixed id, so every status update replaces the same notification instead of adding new
     * ones.
     */
    private static final int NOTIFICATION_ID = 65534;
    // True if music is playing.
    public static volatile boolean PLAYING = false;

    // Defines behaviour for creating new intents to handle changed state
    public static final String PLAYING_STATE_CHANGE = "uk.co.tallevel.fli.LiveCommentaryPlayer.PLAYING_STATE_CHANGE";

    /**
     * Runs the delayed restarts; onDestroy clears its queue so no rebuild fires after the service
     * is gone.
     */
    Handler handler = new Handler();

    LocalBroadcastManager localBroadcastManager;

    SharedPreferences preferences;

    Tracker tracker;

    private HLSAudioRendererBuilder builder;
    /**
     * Identifies the renderer request in flight; results arriving for any other callback object
     * are ignored as stale.
     */
    private RendererBuilderCallback callback;
    private PlayerControl control;
    /**
     * The {@link com.google.android.exoplayer.ExoPlayer} used to play media.
     */
    private ExoPlayer mediaPlayer;

    private Handler mainHandler;

    /**
     * Set when the service is created so the call-state report that comes straight after
     * registering the listener is skipped.
     */
    private boolean first = true;

    // URL for the current Audio stream, determined by shared preferences
    private String audioURL;


    /*
     * Create and initialise our service
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        Timber.v("Creating Service");
        handler = new Handler();
        preferences = getSharedPreferences("fliPlayer.pref", MODE_PRIVATE);

        //Add analytics
        tracker = ((PlayerApplication) getApplication())
                .getTracker();
        tracker.setScreenName("Audio");
        // we do not want to be told we are going to play the first time
        // we entered this service
        first = true;

        // get the phone service and add ourselves as a listener
        TelephonyManager mgr = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        if (mgr != null) {
            // Registering for call state delivers the current state at once, which is the first
            // callback the listener skips.
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Create a local broadcast manager to broadcast intents to the activity for UI updates
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        // Retrieve audio url from saved prefs
        audioURL = preferences.getString("CLUB_CURRENT_LIVE_AUDIO_URL","");
        if(audioURL.isEmpty()){
            // stopSelf only requests the stop; the rest of onCreate still runs with the empty URL.
            stopSelf();
        }

        // Handler on the main thread, exposed through getMainHandler()
        mainHandler = new Handler(getMainLooper());

        // The builder is made once per service, so every restart rebuilds renderers from the same
        // stream URL.
        builder = new HLSAudioRendererBuilder(this, "TalleVel", audioURL);
    }

    /*
    * Displays a custom notification
    */
    @SuppressWarnings("deprecation")
    public void setAsForeground(String status) {

        Intent i = new Intent(this, PlayerActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A random request code keeps this pending intent separate from others for the same
        // activity.
        PendingIntent pi = PendingIntent.getActivity(this,
                new Random().nextInt(),
                i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences sharedPref = this.getSharedPreferences(
                "fliPlayer.pref", Context.MODE_PRIVATE);

        // The stored id doubles as a drawable name; "t1" is used when none is saved.
        String clubDrawable = sharedPref.getString("CLUB_OPTA_ID", "t1");

        int clubImgId = this.getResources().getIdentifier(clubDrawable, "drawable",
                this.getPackageName());

        // getIdentifier returns 0 for an unknown name; the launcher icon is used then, as the
        // other screens do.
        if (clubImgId == 0) clubImgId = R.drawable.ic_launcher;
        Drawable logo = this.getResources().getDrawable(clubImgId);

        Bitmap bitmap;

        // Size the club logo is scaled to for the notification
        int[] iconSize;

        // The cast requires the resource to be a bitmap drawable; a vector or other drawable type
        // would throw ClassCastException here.
        bitmap = ((BitmapDrawable) logo).getBitmap();

        // Get icon bitmap size
        iconSize = Utils.getIconSize(this.getApplicationContext(), bitmap.getHeight(), bitmap.getWidth());

        // createScaledBitmap takes width then height, so iconSize[1] is the width and iconSize[0]
        // the height.
        logo = new BitmapDrawable(this.getResources(), Bitmap.createScaledBitmap(bitmap, iconSize[1], iconSize[0], true));

        // Build notification
        RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.custom_notification);

        contentView.setTextViewText(R.id.notification_container_text_status, status);
        contentView.setImageViewBitmap(R.id.notification_container_img, ((BitmapDrawable)logo).getBitmap());
        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                .setContent(contentView)
                .setContentIntent(pi)
                .setAutoCancel(false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSmallIcon(clubImgId)
                .setPriority(Notification.PRIORITY_HIGH)
                .build();

        // Sets the custom layout again on the built notification object itself.
        notification.contentView = contentView;

        // Moves the service into the foreground, or just updates the notification if it is already
        // there.
        startForeground(NOTIFICATION_ID, notification);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start command tears down and rebuilds the player, so starting an already running
        // service restarts the stream.
        resetMediaPlayer();

        changeState(true);

        // Asks the system to recreate the service after it is killed; onStartCommand then runs
        // again and rebuilds the player.
        return Service.START_STICKY;

    }

    /**
     * Reset and prepare the internal media player.
     * Will be called to restart media player in event of failure
     * during playback
     */
    private void resetMediaPlayer()
    {
        try {
            // Releases any previous player before a new one replaces it.
            stopMedia();
            // ExoPlayer v1 arguments: one renderer slot for the audio track, and 5000 ms buffered
            // before starting and before resuming after a stall.
            mediaPlayer = ExoPlayer.Factory.newInstance(1, 5000, 5000);
            mediaPlayer.addListener(this);

            // A new callback object per attempt makes results from an earlier attempt fail the
            // identity check in onRenderers.
            callback = new RendererBuilderCallback();
            builder.buildRenderers(callback);

            // start auto-play
            mediaPlayer.setPlayWhenReady(true);

            control = new PlayerControl(mediaPlayer);

            // set the notification text to a default loading
            setAsForeground("Loading..");

        } catch (IllegalArgumentException e) {

            // Treated as a device that cannot decode the stream: the user is told and the service
            // stops, with no retry.
            Timber.e("Unsupported Device");
            Toast.makeText(getApplicationContext(), "Sorry your device cannot support Audio Commentary", Toast.LENGTH_LONG).show();
            stopSelf();

        } catch (IllegalStateException e) {
            // Any other failure is retried after the delay instead of stopping the service.
            queueUpRestart();
        } catch (Exception e) {
            queueUpRestart();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        TelephonyManager mgr = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        if (mgr != null) {
            mgr.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
        }

        // Drops any queued restart so resetMediaPlayer cannot run after teardown.
        handler.removeCallbacksAndMessages(null);
        stopMedia();
        cancelNotification();
        // Must run before the broadcast manager is cleared below, since changeState sends through
        // it.
        changeState(false);

        localBroadcastManager = null;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Resuming needs both a player and its controls; after stopMedia the controls are null, so
     * nothing is started.
     */
    public void playMedia() {
        if (mediaPlayer != null) {
            setAsForeground("Playing");
            if (control != null) {
                if (!control.isPlaying()) {
                    control.start();
                }
            }
        }
    }

    public void pauseMedia() {
        // The notification says Paused even when there is no player to pause.
        setAsForeground("Paused");
        if (mediaPlayer != null && control != null) {
            if (control.isPlaying()) {
                control.pause();
            }
        }
    }

    public void stopMedia() {
        try {
            if (mediaPlayer != null) {
                // Release frees the player's resources; the field keeps the released object until
                // resetMediaPlayer assigns a new one.
                mediaPlayer.stop();
                mediaPlayer.release();
                // Clearing the callback makes any renderer result still in flight be ignored.
                control = null;
                callback = null;
            }
        } catch(Exception ex) {
            // swallow any exception here, we don't really care about failing here
        }
    }

    private void cancelNotification() {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        mNotificationManager.cancel(NOTIFICATION_ID);
        // Disassociate service from its foreground state.
        stopForeground(true);
    }

    /**
     * Queue up a restart of the media player after a short delay
     */
    public void queueUpRestart() {

        // Leaves the notification up during the wait so the service stays in the foreground.
        setAsForeground("Restarting...");

        // Clears earlier queued restarts first, so repeated errors produce a single rebuild three
        // seconds after the last one.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            public void run() {
                resetMediaPlayer();
            }
        }, 3000);
    }

    private void changeState(boolean playing) {
        // make sure to set the static variables
        // used as part of the sending the local broadcast to make sure
        // things listening can change state as needed
        PLAYING = playing;

        // send the broadcast to alert the music player
        localBroadcastManager.sendBroadcast(new Intent(PLAYING_STATE_CHANGE));
    }

    PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            try {
                // Skips only the initial report after registration; every later call-state change
                // is handled.
                if (first) {
                    first = false;
                    return;
                } else {

                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        pauseMedia();
                    } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                        playMedia();
                    } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        pauseMedia();
                    }
                }
            } catch (IllegalStateException ex) {
                Timber.e(ex, "Invalid state handling phone call");
            }

            // Runs after a pause or resume as well; only the skipped first report returns before
            // it.
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Forwards builder results back to the service, passing itself so the service can tell current
     * requests from stale ones.
     */
    public final class RendererBuilderCallback {

        public void onRenderers(MediaCodecVideoTrackRenderer videoRenderer, MediaCodecAudioTrackRenderer audioRenderer) {
            LiveCommentaryPlayer.this.onRenderers(this, videoRenderer, audioRenderer);
        }

        public void onRenderersError(Exception e) {
            LiveCommentaryPlayer.this.onRenderersError(this, e);
        }

    }

    private void onRenderers(RendererBuilderCallback callback,
                             MediaCodecVideoTrackRenderer videoRenderer,
                             MediaCodecAudioTrackRenderer audioRenderer) {
        // Ignores a result from an attempt that was replaced or stopped since it began.
        if (this.callback != callback) {
            return;
        }

        this.callback = null;
        // Only the audio renderer is prepared; the video renderer is not used for commentary.
        mediaPlayer.prepare(audioRenderer);
        maybeStartPlayback();
    }

    private void maybeStartPlayback() {
        mediaPlayer.setPlayWhenReady(true);
    }

    private void onRenderersError(RendererBuilderCallback callback, Exception e) {
        // A null callback always passes, so an error reported without a callback still triggers a
        // restart.
        if (callback != null && this.callback != callback) {
            return;
        }
        this.callback = null;
        onError(e);
    }

    private void onError(Exception e) {
        Timber.e(e, "Playback failed");
        queueUpRestart();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                setAsForeground("Loading...");
                break;
            // A live stream reaching its end is treated as a dropout and rebuilt.
            case ExoPlayer.STATE_ENDED:
                setAsForeground("Loading...");
                queueUpRestart();
                break;
            case ExoPlayer.STATE_READY:
                // Ready means audio is flowing, so the status switches from loading to playing.
                setAsForeground("Playing");
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        // Do nothing
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Player errors share the renderer-error path: log, then restart after the delay.
        onError(e);
    }

    /**
     * The contract a renderer builder meets: it reports back through the given callback, with
     * either renderers or an error.
     */
    public interface RendererBuilder {
        public void buildRenderers(RendererBuilderCallback callback);
    }

    public Handler getMainHandler(){
        // A handler on the main looper, created in onCreate, so it is null before the service is
        // created.
        return mainHandler;
    }

}
