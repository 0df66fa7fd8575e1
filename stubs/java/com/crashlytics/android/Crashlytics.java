// Stand-in for the crash-reporting kit (not served by any registry here): once started through
// Fabric.with and not disabled, its log calls write to the device log only; nothing is sent anywhere.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    /**
     * The kit started by Fabric.with; null until then, and the log calls do nothing.
     */
    private static volatile Crashlytics started;

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    protected void onStart() {
        started = this;
    }

    private static boolean enabled() {
        Crashlytics kit = started;
        return kit != null && !kit.core.isDisabled();
    }

    public static void log(int priority, String tag, String msg) {
        if (enabled()) {
            Log.println(priority, tag == null ? TAG : tag, msg);
        }
    }

    /**
     * Prints to the device log only here; the real kit records a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        if (enabled()) {
            Log.println(Log.ERROR, TAG, Log.getStackTraceString(throwable));
        }
    }

    public static class Builder {

        private CrashlyticsCore core = new CrashlyticsCore.Builder().build();

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
