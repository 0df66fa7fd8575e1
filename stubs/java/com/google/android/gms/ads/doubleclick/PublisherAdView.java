// Stand-in for Google Play services ads' publisher ad view (not served by any registry here):
// there is no ad service, so each load reports "no fill" to the listener, on the main looper.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public class PublisherAdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The answer arrives after the caller returns; a view destroyed by then reports nothing.
     */
    public void loadAd(PublisherAdRequest adRequest) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    // Always no fill here; the real view requests an ad and may call onAdLoaded.
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /**
     * No ad is shown or refreshed, so there is nothing to resume.
     */
    public void resume() {
    }

    /**
     * No ad is shown or refreshed, so there is nothing to pause.
     */
    public void pause() {
    }

    public void destroy() {
        adListener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
