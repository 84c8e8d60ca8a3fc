/*
 * Stand-in for i-mobile's ImobileSdkAd (ad services are not rebuilt): registered spots by spot id;
 * start loads a spot's ad while the network is connected; showAd shows a ready ad once and closes it.
 */
package jp.co.imobile.sdkads.android;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import ads.AdNetwork;

public class ImobileSdkAd {
    private static final Map<String, Spot> spots = new HashMap<>();

    private static class Spot {
        ImobileSdkAdListener listener;
        boolean ready;
    }

    public static void registerSpotFullScreen(Activity activity, String publisherId, String mediaId, String spotId) {
        spots.putIfAbsent(spotId, new Spot());
    }

    public static void setImobileSdkAdListener(String spotId, ImobileSdkAdListener listener) {
        spots.get(spotId).listener = listener;
    }

    public static void start(String spotId) {
        Spot spot = spots.get(spotId);
        AdNetwork.load(() -> {
            spot.ready = true;
            spot.listener.onAdReadyCompleted();
        }, () -> spot.listener.onFailed(FailNotificationReason.NETWORK));
    }

    public static boolean isShowAd(String spotId) {
        Spot spot = spots.get(spotId);
        return spot != null && spot.ready;
    }

    public static void showAd(Activity activity, String spotId) {
        if (!isShowAd(spotId)) {
            return;
        }
        Spot spot = spots.get(spotId);
        spot.ready = false;
        AdNetwork.post(() -> {
            spot.listener.onAdShowCompleted();
            spot.listener.onAdCloseCompleted();
        });
    }

    public static void activityDestory() {
        spots.clear();
    }
}
