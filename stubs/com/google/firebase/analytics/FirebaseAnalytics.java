// Stand-in for outside code that can't be had here (README, "Stand-ins").
package com.google.firebase.analytics;

import android.content.Context;

/** Stand-in for Firebase Analytics: nothing is collected, so resetAnalyticsData() has nothing to do. */
public class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void resetAnalyticsData() {
    }
}
