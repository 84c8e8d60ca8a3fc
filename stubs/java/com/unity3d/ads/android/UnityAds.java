/*
 * Stand-in for Unity Ads' UnityAds (ad services are not rebuilt): init fetches the ads while the
 * network is connected; show plays the zone's video to the end, unskipped, through the listener.
 */
package com.unity3d.ads.android;

import android.app.Activity;

import ads.AdNetwork;

public class UnityAds {
    private static IUnityAdsListener listener;
    private static boolean fetched;
    private static String zone;

    public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
        setListener(listener);
        AdNetwork.load(() -> {
            fetched = true;
            UnityAds.listener.onFetchCompleted();
        }, () -> {
            fetched = false;
            UnityAds.listener.onFetchFailed();
        });
    }

    public static void setListener(IUnityAdsListener listener) {
        UnityAds.listener = listener;
    }

    public static void setZone(String zoneId) {
        zone = zoneId;
    }

    public static void setDebugMode(boolean debugMode) {
    }

    public static void setTestMode(boolean testMode) {
    }

    /** Whether a video can play now: it streams over the network. */
    public static boolean canShow() {
        return AdNetwork.connected();
    }

    /** Whether ads were fetched. */
    public static boolean canShowAds() {
        return fetched;
    }

    public static void show() {
        AdNetwork.post(() -> {
            listener.onShow();
            listener.onVideoStarted();
            listener.onVideoCompleted(zone, false);
            listener.onHide();
        });
    }
}
