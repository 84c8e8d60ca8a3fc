/*
 * Tests the ad code after start(): AdmobManager interstitials and banners stored by integer key,
 * the rewarded video's load, play, reward and reload cycle, and its offline failure and recovery.
 * Four mediation custom events are then driven through request and show with a recording listener,
 * and their error paths are checked with bad parameters, an early destroy and no network.
 * offline() switches the network off and returns the Runnable that restores it; native callbacks
 * are checked through nativeCalls and awaitNative, and log lines through logged.
 */
package jp.welmefen.cocos2dxutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.SparseArray;

import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AdsTest extends GameTest {

    /** What the mediation layer hears from a custom event. */
    static class Heard implements CustomEventInterstitialListener {
        /**
         * Events are kept in arrival order, so tests compare whole sequences such as loaded,
         * opened, closed.
         */
        final List<String> events = new ArrayList<>();
        public void onAdLoaded() { events.add("loaded"); }
        public void onAdFailedToLoad(int errorCode) { events.add("failed " + errorCode); }
        public void onAdOpened() { events.add("opened"); }
        public void onAdClicked() { events.add("clicked"); }
        public void onAdClosed() { events.add("closed"); }
    }

    /** Switches the device's network off; gives what switches it back on. */
    Runnable offline() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The current network is saved before it is cleared, so the returned Runnable restores
        // exactly that network.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        return () -> shadowOf(connectivity).setActiveNetworkInfo(online);
    }

    /**
     * Fixes the log tag to AdmobManager for the rewarded-video checks.
     */
    static long logged(String message) {
        return logged("AdmobManager", message);
    }

    @Test
    public void interstitialsAndBannersByKey() throws Exception {
        start();
        // An unknown key answers false rather than throwing.
        assertFalse(AdmobManager.canShowInterstitial(41));
        AdmobManager.addInterstitial("unit-a", 41);
        AdmobManager.addInterstitial("unit-b", 42);
        assertFalse(AdmobManager.canShowInterstitial(41));
        AdmobManager.loadInterstitial(41);
        await("interstitial 41 loaded", () -> AdmobManager.canShowInterstitial(41));
        // Loading key 41 leaves key 42 unloaded; each key has its own ad.
        assertFalse(AdmobManager.canShowInterstitial(42));
        AdmobManager.showInterstitial(41);
        assertFalse(AdmobManager.canShowInterstitial(41)); // shown once

        AdmobManager.addBanner("unit-c", 43);
        // Read by reflection to check that the banner is kept under key 43 with its unit id.
        Field banners = AdmobManager.class.getDeclaredField("mAdmobBanner");
        banners.setAccessible(true);
        assertEquals("unit-c", ((SparseArray<AdmobBanner>) banners.get(AdmobManager.getInstance())).get(43).adId);
    }

    @Test
    public void rewardedVideoPlaysRewardsClosesAndReloads() {
        start();
        AdmobManager.loadRewardVideoNative();
        await("video loaded", AdmobManager::canShowRewardVideoNative);
        AdmobManager.showRewardVideoNative();
        awaitNative("rewardAdClosed()");
        assertEquals("[rewardAdCompleted(), rewardAdClosed()]", nativeCalls("rewardAd").toString());
        // A second load callback after the close shows the video reloaded on its own.
        await("video reloaded", () -> logged("onRewardedVideoAdLoaded") == 2 && AdmobManager.canShowRewardVideoNative());
    }

    @Test
    public void rewardedVideoFailsOfflineAndLoadsAgainOnline() {
        start();
        Runnable online = offline();
        AdmobManager.loadRewardVideoNative();
        await("load failed", () -> logged("onRewardedVideoAdFailedToLoad") == 1);
        assertFalse(AdmobManager.canShowRewardVideoNative());
        AdmobManager.showRewardVideoNative();
        // Showing with nothing loaded still answers native code, with rewardAdError.
        awaitNative("rewardAdError()");

        online.run();
        AdmobManager.loadRewardVideoNative();
        await("video loaded", AdmobManager::canShowRewardVideoNative);
    }

    /**
     * Requests the ad with a fresh listener, waits for loaded, shows it, waits for closed, and
     * returns every event heard.
     */
    List<String> play(CustomEventInterstitial event, String serverParameter) {
        Heard heard = new Heard();
        event.requestInterstitialAd(activity, heard, serverParameter, null, null);
        await("loaded", () -> heard.events.contains("loaded"));
        event.showInterstitial();
        await("closed", () -> heard.events.contains("closed"));
        return heard.events;
    }

    @Test
    public void customEventsLoadThenOpenAndClose() {
        start();
        List<String> played = Arrays.asList("loaded", "opened", "closed");
        assertEquals(played, play(new AdColonyCustomEventInterstitial(), null));
        assertEquals(played, play(new UnityAdsCustomEventInterstitial(), "1234,video"));
        // Only the second event, with parameters "1234,video", is awaited for a native reward
        // after its play.
        awaitNative("rewardAdCompleted()");
        assertEquals(played, play(new AppLovinRewardVideoEvent(), null));
        assertEquals(played, play(new IMobileInterstitial(), "pub,media,spot"));
    }

    @Test
    public void aSkippedUnityVideoClosesWithoutAReward() {
        start();
        Heard heard = new Heard();
        UnityCustomInterstitialEventForwarder unity = new UnityCustomInterstitialEventForwarder(heard);
        unity.onShow();
        // The true flag marks the video as skipped, so no reward reaches native code.
        unity.onVideoCompleted("video", true);
        unity.onHide();
        assertEquals(Arrays.asList("opened", "closed"), heard.events);
        assertTrue(nativeCalls("rewardAd").isEmpty());
    }

    @Test
    public void customEventErrorBranches() {
        start();
        Heard heard = new Heard();
        // Two comma-separated parts where three are used elsewhere; no event is expected from it.
        new IMobileInterstitial().requestInterstitialAd(activity, heard, "pub,media", null, null);
        AppLovinRewardVideoEvent appLovin = new AppLovinRewardVideoEvent();
        appLovin.requestInterstitialAd(activity, heard, null, null, null);
        appLovin.onDestroy();
        // Idling the main looper runs any posted callbacks before the check that none were heard.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.events.isEmpty());

        offline();
        new AdColonyCustomEventInterstitial().requestInterstitialAd(activity, heard, null, null, null);
        new UnityAdsCustomEventInterstitial().requestInterstitialAd(activity, heard, "1234,video", null, null);
        new AppLovinRewardVideoEvent().requestInterstitialAd(activity, heard, null, null, null);
        new IMobileInterstitial().requestInterstitialAd(activity, heard, "pub,media,offline", null, null);
        await("four failures", () -> heard.events.size() == 4);
        // AppLovin reports -1 offline; the other three report 0.
        assertEquals(Arrays.asList("failed 0", "failed 0", "failed -1", "failed 0"), heard.events);
    }
}
