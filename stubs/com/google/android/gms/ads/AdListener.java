package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' AdListener: the banner events the app handles. */
public abstract class AdListener {

    /**
     * Only these two events exist here; the SDK's AdListener also has opened, closed and clicked
     * callbacks.
     */
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
