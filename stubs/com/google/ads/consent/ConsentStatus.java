package com.google.ads.consent;

/** Stand-in for the Consent SDK's consent status: the stand-in never learns one. */
public enum ConsentStatus {
    /**
     * Only UNKNOWN here; the SDK also has PERSONALIZED and NON_PERSONALIZED.
     */
    UNKNOWN
}
