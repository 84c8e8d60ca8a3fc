/*
 * Wraps one interstitial ad unit for calls from the game's thread. The constructor builds the ad
 * with the Cocos2dx context and sets its unit id; load and show post their work to the UI thread
 * and return at once, while didLoadAd blocks until the UI thread answers, so it reports false
 * until a load started through load has finished.
 */
package jp.welmefen.cocos2dxutils;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * An interstitial ad unit, kept by AdmobManager under its key. The ad is used on the UI thread only.
 */
public class AdmobInterstitial {
    public final String adId;
    public final int key;
    private final InterstitialAd mInterstitialAd = new InterstitialAd(Cocos2dxActivity.getContext());

    public AdmobInterstitial(String adId, int key) {
        this.adId = adId;
        this.key = key;
        mInterstitialAd.setAdUnitId(adId);
    }

    public void load() {
        ((Activity)Cocos2dxActivity.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    public boolean didLoadAd() {
        // Asked from the game's thread, answered on the UI thread.
        FutureTask<Boolean> loaded = new FutureTask<Boolean>(new Callable<Boolean>() {
            public Boolean call() {
                return mInterstitialAd.isLoaded();
            }
        });
        ((Activity)Cocos2dxActivity.getContext()).runOnUiThread(loaded);
        try {
            // get() waits for the UI thread to run the task; on the UI thread itself runOnUiThread
            // runs it at once, so this cannot wait on itself. An interruption or a failure inside
            // isLoaded gives false.
            return loaded.get();
        } catch (Exception e) {
            return false;
        }
    }

    public void show() {
        ((Activity)Cocos2dxActivity.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                mInterstitialAd.show();
            }
        });
    }
}
