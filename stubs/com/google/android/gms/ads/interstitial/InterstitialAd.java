// Stand-in for outside code that can't be had here (README, "Stand-ins").
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for Google Mobile Ads' interstitial: load reports an ad on the main looper; show
 * displays nothing and reports shown, then dismissed, to the full-screen callback. A test may
 * make the next loads report onAdFailedToLoad instead (failingLoadsForTest).
 */
public class InterstitialAd {

    /** For tests only: how many of the next loads fail; each failing load counts it down. */
    public static int failingLoadsForTest;

    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        if (failingLoadsForTest > 0) {
            failingLoadsForTest--;
            new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdFailedToLoad(new LoadAdError()));
            return;
        }
        // Every load yields a fresh ad, whatever the unit id or request.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (callback != null) callback.onAdShowedFullScreenContent();
        });
        // Dismissed follows at once here; the SDK reports it only when the user closes the ad.
        main.post(() -> {
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
