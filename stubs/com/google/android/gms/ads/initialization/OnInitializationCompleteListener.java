package com.google.android.gms.ads.initialization;

/** Stand-in for Google Mobile Ads' initialization listener (its status is not modelled: null). */
public interface OnInitializationCompleteListener {

    /**
     * Typed Object here, where the SDK passes an InitializationStatus.
     */
    void onInitializationComplete(Object initializationStatus);
}
