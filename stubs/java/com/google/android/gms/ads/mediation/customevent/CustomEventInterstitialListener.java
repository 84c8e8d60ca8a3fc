/* Stand-in for AdMob's CustomEventInterstitialListener (ad services are not rebuilt): how a custom event reports to mediation. */
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener {
    void onAdLoaded();
    void onAdFailedToLoad(int errorCode);
    void onAdOpened();
    void onAdClicked();
    void onAdClosed();
}
