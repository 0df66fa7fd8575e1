/*
 * Sets up process-wide services once at application start: crash reporting, a Timber logging tree,
 * two shared Dosis typefaces, an analytics tracker, a per-install UUID and a Picasso singleton
 * that downloads through an OkHttp disk cache. It also defines the preference file name and the
 * keys that activities such as PlayerActivity read and write. It holds the data stamp that
 * triggers PlayerActivity's club refresh when it differs from the stored one. The typefaces are
 * static fields filled here for other classes to read.
 */
package uk.co.tallevel.fliplayer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import androidx.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.UUID;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import timber.log.Timber;

import uk.co.tallevel.fliplayer.util.CrashReportingTree;

public class PlayerApplication extends Application {

    /**
     * Compared with the value stored under LAST_JSON_UPDATE_KEY; changing it makes every install
     * refresh its club data on the next PlayerActivity resume.
     */
    public static final long LAST_JSON_UPDATE = 1464083358000L;

    public static final String LAST_CHECK = "LAST_CHECK";
    public static final String FIRST_RUN = "FIRST_RUN";
    public static final String PREF_MPP_TOKEN = "PREF_MPP_TOKEN";
    public static final String PREF_PLAYER_EMAIL = "PREF_PLAYER_EMAIL";
    public static final String PREF_PLAYER_PASS = "PREF_PLAYER_PASS";
    public static final String CLUB_SHORT_NAME = "CLUB_SHORT_NAME";
    public static final String CLUB_CLUB_NAME = "CLUB_CLUB_NAME";
    public static final String LAST_JSON_UPDATE_KEY = "LAST_JSON_UPDATE_KEY";
    public static final String MATCH_LAST_UPDATE = "MATCH_LAST_UPDATE";
    public static final String MATCH_KICK_OFF = "MATCH_KICK_OFF";
    public static final String MATCH_VS = "MATCH_VS";
    public static final String CLUB_PRIMARY_COLOUR = "CLUB_PRIMARY_COLOUR";
    public static final String CLUB_TEXT_PRIMARY = "CLUB_TEXT_PRIMARY";
    public static final String CLUB_INVERTED = "CLUB_INVERTED";
    public static final String CLUB_SECONDARY_COLOUR = "CLUB_SECONDARY_COLOUR";
    public static final String CLUB_OPTA_ID = "CLUB_OPTA_ID";
    public static final String CLUB_FLI_ID = "CLUB_FLI_ID";
    public static final String CLUB_STREAM_ID = "CLUB_STREAM_ID";
    public static final String CLUB_PLAYER_URL = "CLUB_PLAYER_URL";
    public static final String CLUB_ANDROID_LINK = "CLUB_ANDROID_LINK";
    public static final String CLUB_IPHONE_LINK = "CLUB_IPHONE_LINK";
    public static final String CLUB_VIDEO_NEWS_URL = "CLUB_VIDEO_NEWS_URL";
    public static final String CLUB_VIDEO_HIGHLIGHTS_URL = "CLUB_VIDEO_HIGHLIGHTS_URL";
    public static final String CLUB_LIVE_AUDIO_URL = "CLUB_LIVE_AUDIO_URL";
    public static final String CLUB_CURRENT_LIVE_AUDIO_URL = "CLUB_CURRENT_LIVE_AUDIO_URL";
    public static final String PREF_FIRST_LOAD = "PREF_FIRST_LOAD_";
    public static final String PREF_FILE = "fliPlayer.pref";
    public static final String PREF_UUID = "PREF_UUID";

    public static final String FEEDBACK_EMAIL = "player-feedback@app.example";
    public static final String STREAM_EMAIL = "player.support@video.example";

    /**
     * Null until onCreate has run, then assigned once per process.
     */
    public static Typeface dosisLight;
    public static Typeface dosisMedium;
    /**
     * Created in onCreate and returned by getTracker; null before that.
     */
    private Tracker tracker;

    /**
     * Returns this install's random UUID, creating and storing one on first use; an empty stored
     * value counts as absent. apply() writes to disk asynchronously, but later reads in the same
     * process see the value at once.
     */
    public static String getUUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        String uuid = preferences.getString(PREF_UUID, "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_UUID, uuid).apply();
        }
        return uuid;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Crash reporting is registered before the CrashReportingTree is planted.
        initialiseFabric();
        initialiseLogging();

        // createFromAsset throws if a font file is missing from the assets dosis folder, which
        // would stop application start-up.
        dosisLight = Typeface.createFromAsset(getResources().getAssets(),  "dosis/Dosis-Light.ttf");
        dosisMedium = Typeface.createFromAsset(getResources().getAssets(),  "dosis/Dosis-Medium.ttf");

        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
        googleAnalytics.setAppOptOut(false);
        // Hits are dispatched every 360 seconds, and with dry run off they are actually sent.
        googleAnalytics.setLocalDispatchPeriod(360);
        googleAnalytics.setDryRun(false);

        tracker = googleAnalytics.newTracker("UA-XXXXXXXX-X");
        tracker.setUseSecure(true);
        // Screens are not tracked automatically and the advertising id is not collected, while
        // uncaught exceptions are reported.
        tracker.enableAutoActivityTracking(false);
        tracker.enableAdvertisingIdCollection(false);
        tracker.enableExceptionReporting(true);
        tracker.setAppName("Player");
        // Called only so the UUID exists from start-up; the returned value is discarded.
        getUUID(this);

        initialisePicasso();
    }

    /**
     * Builds a Crashlytics kit with its core explicitly enabled and registers it with Fabric for
     * this application.
     */
    private void initialiseFabric() {

        CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();

        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(crashlyticsCore)
                .build();

        Fabric.with(this, crashlyticsKit);
    }

    /**
     * Picasso.setSingletonInstance throws if a default instance already exists, so this must run
     * before anything asks Picasso for one, which is why it happens in onCreate.
     */
    private void initialisePicasso() {

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cache(getCache("PicassoCache"))
                .build();

        Picasso picasso = new Picasso.Builder(this)
                .downloader(new OkHttp3Downloader(okHttpClient))
                .indicatorsEnabled(false)
                .build();

        Picasso.setSingletonInstance(picasso);
    }

    public Tracker getTracker() {

        return tracker;
    }

    /**
     * Returns a cache of 10 × 1024 × 1024 = 10,485,760 bytes in the named subfolder of the app
     * cache directory, or null when getCacheDir returns null, and OkHttpClient.Builder.cache
     * accepts null to mean no cache.
     */
    @Nullable
    private Cache getCache(String directoryName) {

        File cacheDirectory = getCacheDir();
        Cache result = null;

        if (cacheDirectory != null) {
            File httpCacheDirectory = new File(cacheDirectory, directoryName);
            int cacheSize = 10 * 1024 * 1024;
            result = new Cache(httpCacheDirectory, cacheSize);
        }

        return result;
    }

    private void initialiseLogging() {
        Timber.plant(new CrashReportingTree());
    }
}
