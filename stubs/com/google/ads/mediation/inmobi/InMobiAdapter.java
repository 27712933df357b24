package com.google.ads.mediation.inmobi;

/**
 * Stand-in for the AdMob mediation adapter for InMobi. Only its class is used, to name the
 * network's extras in an AdRequest.
 */
public class InMobiAdapter {
}
