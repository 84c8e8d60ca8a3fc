/*
 * Holds one shared manager that keeps interstitial and banner wrappers keyed by an int, and drives
 * a single rewarded video ad for the Cocos2dx activity. The static methods are entry points that
 * hand off to the shared instance. A rewarded video goes through these steps: loadRewardVideo
 * starts a request on the UI thread; the listener callbacks then clear the loading flag and set or
 * clear mCanShowRewardAd; showRewardVideo either plays the ad or reports an error through a native
 * call. Closing the ad starts the next load. mAd is assigned only in loadRewardVideo, so
 * showRewardVideo relies on an earlier load.
 */
package jp.welmefen.cocos2dxutils;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AdmobManager implements RewardedVideoAdListener{
    private static final AdmobManager instance = new AdmobManager();
    /**
     * Both arrays are keyed by the wrapper's own key field, so adding a second wrapper with the
     * same key replaces the first.
     */
    private SparseArray<AdmobInterstitial> mAdmobInterstitials = new SparseArray<AdmobInterstitial>();
    private SparseArray<AdmobBanner> mAdmobBanner = new SparseArray<AdmobBanner>();

    private RewardedVideoAd mAd = null;
    private boolean mIsRewardedVideoLoading = false;
    /**
     * Guards mIsRewardedVideoLoading and mCanShowRewardAd, which the UI-thread load code and the
     * ad listener callbacks both write.
     */
    private final Object mLock = new Object();

    private final String TAG = "AdmobManager";
    /**
     * Becomes true only in onRewardedVideoAdLoaded and goes back to false when a new load starts
     * or a load fails; canShowRewardVideoNative reads it without taking mLock.
     */
    private boolean mCanShowRewardAd = false;
    private final String REWARD_VIDEO_ID = "YOUR_REWARD_VIDEO_AD_UNIT_ID";

    public AdmobManager() {
    }

    public static AdmobManager getInstance() {
        return instance;
    }

    public static void addBanner(String adId, int key){
        AdmobBanner banner = new AdmobBanner(adId, key);
        getInstance().addBanner(banner);
    }

    public static void addInterstitial(String adId, int key){
        AdmobInterstitial interstitial = new AdmobInterstitial(adId, key);
        getInstance().addInterstitial(interstitial);
    }

    public void addInterstitial(AdmobInterstitial interstitial){
        mAdmobInterstitials.put(interstitial.key, interstitial);
    }

    public void addBanner(AdmobBanner banner) {
        mAdmobBanner.put(banner.key, banner);
    }

    public static void showInterstitial(int key){
        getInstance().getInterstitial(key).show();

        return ;
    }

    /**
     * Returns false when no interstitial is registered under the key; otherwise the answer comes
     * from the wrapper's didLoadAd.
     */
    public static boolean canShowInterstitial(int key){
        AdmobInterstitial interstitial = getInstance().getInterstitial(key);
        if(interstitial == null){
            return false;
        }

        return interstitial.didLoadAd();
    }

    public static void loadInterstitial(int key){
        getInstance().getInterstitial(key).load();

        return ;
    }

    public AdmobInterstitial getInterstitial(int key){

        return mAdmobInterstitials.get(key);
    }

    public static void loadRewardVideoNative(){
        getInstance().loadRewardVideo();
    }

    public static void showRewardVideoNative(){
        getInstance().showRewardVideo();
    }

    public static boolean canShowRewardVideoNative(){
        return getInstance().mCanShowRewardAd;
    }

    public void loadRewardVideo() {
        final Activity activity = (Activity)Cocos2dxActivity.getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The instance is fetched and the listener attached on every call, even when a
                // load is already running; only the flag check below decides whether a new request
                // goes out.
                mAd = MobileAds.getRewardedVideoAdInstance(activity);
                mAd.setRewardedVideoAdListener(AdmobManager.getInstance());

                synchronized (mLock) {
                    // A call made while a request is pending does nothing here, so two overlapping
                    // calls produce one loadAd.
                    if (!mIsRewardedVideoLoading) {
                        mCanShowRewardAd = false;
                        mIsRewardedVideoLoading = true;
                        Bundle extras = new Bundle();
                        // The extras are passed only to AdMobAdapter through
                        // addNetworkExtrasBundle.
                        extras.putBoolean("_noRefresh", true);
                        AdRequest adReq = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                        mAd.loadAd(REWARD_VIDEO_ID, adReq);
                    }
                }
            }
        });
    }

    public void showRewardVideo() {
        final Activity activity = (Activity)Cocos2dxActivity.getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // If no ad is loaded, the native side gets rewardAdError instead of a show, so it
                // always hears back from a show request.
                if(mAd.isLoaded()) {
                    mAd.show();
                }else {
                    rewardAdError();
                }
            }
        });
    }

    /**
     * These are implemented in native code and are how the Java listener reports rewarded-ad
     * outcomes to the game.
     */
    public static native void rewardAdCompleted();
    public static native void rewardAdError();
    public static native void rewardAdClosed();

    @Override public void onRewardedVideoAdLoaded() {
        Log.d(TAG, "onRewardedVideoAdLoaded");

        synchronized (mLock) {
            mIsRewardedVideoLoading = false;
            mCanShowRewardAd = true;
        }
    }

    @Override public void onRewardedVideoAdOpened() {
        Log.d(TAG, "onRewardedVideoAdOpened");
    }

    @Override public void onRewardedVideoStarted() {
        Log.d(TAG, "onRewardedVideoStarted");
    }

    @Override public void onRewardedVideoAdClosed() {
        Log.d(TAG, "onRewardedVideoAdClosed");
        // The next load is started before the game is told the ad closed, so a new ad is already
        // loading when it reacts.
        AdmobManager.getInstance().loadRewardVideo(); // 動画を再ロード
        rewardAdClosed();
    }

    @Override public void onRewarded(RewardItem reward) {
        Log.d(TAG, "onRewarded");
        // rewardAdCompleted is sent only from this callback, so the reward is tied to the ad SDK's
        // onRewarded event and not to the ad closing.
        rewardAdCompleted();
    }

    @Override public void onRewardedVideoAdLeftApplication() {
        Log.d(TAG, "onRewardedVideoAdLeftApplication");
    }

    @Override public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Log.d(TAG, "onRewardedVideoAdFailedToLoad");

        // ロード失敗
        synchronized (mLock){
            // Clearing the loading flag lets a later loadRewardVideo send a new request; otherwise
            // every later load would be skipped.
            mIsRewardedVideoLoading = false;
            mCanShowRewardAd = false;
        }
    }

    @Override
    public void onRewardedVideoCompleted() {

    }
}
