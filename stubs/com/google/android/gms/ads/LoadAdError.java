package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' LoadAdError: made only when a test makes banner loads fail. */
public class LoadAdError extends AdError {
}
