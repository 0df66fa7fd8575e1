// Stand-in for Google Play services analytics (not served by any registry here): the app-wide
// settings and the trackers; there is no network, so hits go to the device log only.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private volatile boolean appOptOut;
    private volatile boolean dryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * An opted-out app sends no hits.
     */
    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    boolean getAppOptOut() {
        return appOptOut;
    }

    /**
     * Hits are never batched for a network here, so there is no dispatch period to keep.
     */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }

    /**
     * In a dry run hits are built but not sent.
     */
    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    boolean isDryRun() {
        return dryRun;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }
}
