package com.google.ads.mediation.admob;

/** Stand-in for the AdMob mediation adapter: only its class keys the request's network extras. */
public class AdMobAdapter {
}
