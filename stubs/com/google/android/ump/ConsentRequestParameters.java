package com.google.android.ump;

/** Stand-in for the User Messaging Platform's ConsentRequestParameters, built by its Builder. */
public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static class Builder {

        /**
         * Dropped here; the SDK sends it along.
         */
        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
