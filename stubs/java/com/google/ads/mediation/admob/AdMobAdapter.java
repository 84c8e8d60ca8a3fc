/* Stand-in for AdMob's AdMobAdapter (ad services are not rebuilt): the network that AdRequest extras are addressed to. */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
