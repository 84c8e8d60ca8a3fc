/*
 * Adapts an AppLovin incentivized interstitial to the Google Mobile Ads custom event interstitial
 * interface, so a mediated interstitial slot can serve it. requestInterstitialAd creates and
 * preloads the AppLovin ad and passes the load result to the stored listener. showInterstitial
 * displays the ad and reports when it opens and closes. onDestroy clears all three fields, and
 * each callback checks eventListener for null, so a callback that arrives after destroy is
 * ignored.
 */
package jp.welmefen.cocos2dxutils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppLovinRewardVideoEvent implements CustomEventInterstitial{
    private Activity activity;
    private AppLovinIncentivizedInterstitial appLovinInterstitial;
    private CustomEventInterstitialListener eventListener;


    @Override
    public void requestInterstitialAd(Context context, final CustomEventInterstitialListener customEventInterstitialListener, String s, MediationAdRequest mediationAdRequest, Bundle bundle) {
        Log.d("Ads", "AppLovinIncentivizedInterstitial requestInterstitialAd");
        // The activity comes from Cocos2dxActivity; the Context, server string, request and bundle
        // arguments are not used.
        activity = (Activity)Cocos2dxActivity.getContext();
        eventListener = customEventInterstitialListener;
        appLovinInterstitial = AppLovinIncentivizedInterstitial.create(activity);
        appLovinInterstitial.preload(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                if (eventListener != null) {
                    eventListener.onAdLoaded();
                }
            }

            @Override
            public void failedToReceiveAd(int i) {
                if (eventListener != null) {
                    // AppLovin's int error code is passed on unchanged as the mediation failure
                    // code.
                    eventListener.onAdFailedToLoad(i);
                }
            }
        });
    }

    @Override
    public void showInterstitial() {
        // If the ad is not ready, nothing is shown and the listener gets no callback.
        if (appLovinInterstitial.isAdReadyToDisplay()) {
            appLovinInterstitial.show(activity, null, null, new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd appLovinAd) {
                    if (eventListener != null) {
                        eventListener.onAdOpened();
                    }
                }

                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    if (eventListener != null) {
                        eventListener.onAdClosed();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        appLovinInterstitial = null;
        activity = null;
        eventListener = null;
    }

    /**
     * Pause and resume need no handling here.
     */
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
