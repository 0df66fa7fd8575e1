// Stand-in for Google Play services ads' listener (not served by any registry here): told when
// an ad view's load succeeds or fails.
package com.google.android.gms.ads;

public abstract class AdListener {

    /**
     * @param errorCode one of the AdRequest.ERROR_CODE_ values
     */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
