// Stand-in for outside code that can't be had here (README, "Stand-ins").
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Consent SDK (com.google.ads.consent): an update succeeds with an unknown status
 * on the main looper, and the request location is unknown.
 */
public class ConsentInformation {

    private static final ConsentInformation INSTANCE = new ConsentInformation();

    public static ConsentInformation getInstance(Context context) {
        return INSTANCE;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // Always UNKNOWN and no request is made; the Consent SDK asks its server instead.
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN));
    }

    /** True: the location is unknown. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
