// Stand-in for outside code that can't be had here (README, "Stand-ins").
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for Google Mobile Ads' banner view: loadAd shows a plain placeholder (the word "Ad" on
 * a coloured strip of the ad size) and reports onAdLoaded on the main looper, unless destroyed.
 * A test may make the next loads report onAdFailedToLoad instead (failingLoadsForTest).
 */
public class AdView extends FrameLayout {

    /** For tests only: how many of the next loads (of any AdView) fail; each failing load counts it down. */
    public static int failingLoadsForTest;

    private AdSize adSize = AdSize.SMART_BANNER;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Ignored here, unlike the SDK, which needs the unit id before loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (failingLoadsForTest > 0) {
            failingLoadsForTest--;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!destroyed && adListener != null) adListener.onAdFailedToLoad(new LoadAdError());
            });
            return;
        }
        // No request is made: a placeholder strip stands in for the fetched ad.
        float density = getResources().getDisplayMetrics().density;
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setBackgroundColor(Color.parseColor("#FFE082"));
        removeAllViews();
        addView(placeholder, new LayoutParams(
                adSize.width < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (adSize.width * density),
                (int) (adSize.height * density)));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && adListener != null) adListener.onAdLoaded();
        });
    }

    /**
     * Empty here, where the SDK pauses the banner's processing.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
    }
}
