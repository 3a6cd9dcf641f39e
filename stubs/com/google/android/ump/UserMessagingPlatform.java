// Stand-in for outside code that can't be had here (README, "Stand-ins").
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the User Messaging Platform entry point: neither the consent form nor the privacy
 * options form exists here, so both report dismissed at once (the listener gets null: no error).
 */
public class UserMessagingPlatform {

    private static final ConsentInformation CONSENT_INFORMATION = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context) {
        return CONSENT_INFORMATION;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener onConsentFormDismissed) {
        new Handler(Looper.getMainLooper()).post(() -> onConsentFormDismissed.onConsentFormDismissed(null));
    }

    public static void showPrivacyOptionsForm(Activity activity,
            ConsentForm.OnConsentFormDismissedListener onConsentFormDismissed) {
        new Handler(Looper.getMainLooper()).post(() -> onConsentFormDismissed.onConsentFormDismissed(null));
    }
}
