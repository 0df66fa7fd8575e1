package uk.co.tallevel.fliplayer.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

/**
 * Sends warnings and errors, with their exceptions, to crash reporting; quieter levels are dropped.
 */
public class CrashReportingTree extends Timber.Tree {
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // Only WARN, ERROR and ASSERT get past here.
        if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
            return;
        }

        Crashlytics.log(priority, tag, message);

        // The message is logged either way; a throwable is also recorded as a non-fatal exception.
        if (t != null) {
            Crashlytics.logException(t);
        }
    }
}
