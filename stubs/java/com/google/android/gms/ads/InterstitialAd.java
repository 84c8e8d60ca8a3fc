/*
 * Stand-in for AdMob's InterstitialAd (ad services are not rebuilt): loads while the network is
 * connected; show plays the loaded ad once.
 */
package com.google.android.gms.ads;

import android.content.Context;

import ads.AdNetwork;

public class InterstitialAd {
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        AdNetwork.load(() -> loaded = true, () -> loaded = false);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}
