package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' AdError: only its LoadAdError is made (a banner load a test makes fail). */
public class AdError {
}
