// Stand-in for Google Play services analytics' tracker (not served by any registry here): adds
// the screen and app names to each hit and writes it to the device log; no network.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";

    private final GoogleAnalytics analytics;
    private final String trackingId;
    private volatile String appName;
    private volatile String screenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    /**
     * Nothing goes over a network here, secure or not.
     */
    public void setUseSecure(boolean useSecure) {
    }

    /**
     * Screens are sent by the app's own calls only.
     */
    public void enableAutoActivityTracking(boolean enabled) {
    }

    /**
     * No advertising id is read here.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    /**
     * Uncaught exceptions are left to the crash-reporting kit.
     */
    public void enableExceptionReporting(boolean enable) {
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        if (analytics.getAppOptOut() || analytics.isDryRun()) {
            return;
        }
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("trackingId", trackingId);
        hit.put("appName", appName);
        hit.put("screenName", screenName);
        Log.v(TAG, hit.toString());
    }
}
