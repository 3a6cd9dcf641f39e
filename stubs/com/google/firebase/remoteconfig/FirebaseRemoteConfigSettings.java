// Stand-in for outside code that can't be had here (README, "Stand-ins").
package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's settings, built by its Builder (the stand-in fetches
 * nothing, so the interval is not kept).
 */
public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {

        public Builder setMinimumFetchIntervalInSeconds(long minimumFetchIntervalInSeconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
