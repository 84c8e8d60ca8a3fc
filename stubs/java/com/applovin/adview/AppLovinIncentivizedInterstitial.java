/*
 * Stand-in for AppLovin's AppLovinIncentivizedInterstitial (ad services are not rebuilt): preload
 * receives an ad while the network is connected; show displays the ad once, then hides it.
 */
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import ads.AdNetwork;

public class AppLovinIncentivizedInterstitial {
    private AppLovinAd ad;

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void preload(AppLovinAdLoadListener listener) {
        AdNetwork.load(() -> {
            ad = new AppLovinAd();
            listener.adReceived(ad);
        }, () -> listener.failedToReceiveAd(-1)); // -1: no network
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    public void show(Context context, AppLovinAdRewardListener rewardListener,
            AppLovinAdVideoPlaybackListener playbackListener, AppLovinAdDisplayListener displayListener) {
        if (ad == null) {
            return;
        }
        AppLovinAd shown = ad;
        ad = null;
        AdNetwork.post(() -> {
            displayListener.adDisplayed(shown);
            displayListener.adHidden(shown);
        });
    }
}
