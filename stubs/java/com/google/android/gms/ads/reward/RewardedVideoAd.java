/*
 * Stand-in for AdMob's RewardedVideoAd (ad services are not rebuilt): loads while the network is
 * connected; show plays the loaded video to the end, rewards and closes, through the listener.
 */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

import ads.AdNetwork;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        AdNetwork.load(() -> {
            loaded = true;
            listener.onRewardedVideoAdLoaded();
        }, () -> listener.onRewardedVideoAdFailedToLoad(2)); // 2: network error
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdNetwork.post(() -> {
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
            listener.onRewardedVideoCompleted();
            listener.onRewarded(new RewardItem());
            listener.onRewardedVideoAdClosed();
        });
    }
}
