// Stand-in for AdMob's mediation adapter class: it only keys the network extras of an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
