/*
 * Acts as a Google Mobile Ads custom-event adapter that loads and shows a full-screen ad through
 * the ImobileSdkAd SDK. requestInterstitialAd splits the server parameter into three ids, stores
 * them and the mediation listener in fields, registers the spot, and forwards the SDK's events to
 * that listener. showInterstitial and onDestroy then act on the spot stored by the latest request.
 */
package jp.welmefen.cocos2dxutils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

import org.cocos2dx.lib.Cocos2dxActivity;

public class IMobileInterstitial implements CustomEventInterstitial  {
    // Publisher ID
    private String publisherId;
    // Media ID
    private String mediaId;
    // Spot ID
    private String spotId;
    // 広告イベントリスナー
    private CustomEventInterstitialListener interstitialListener;

    /*
     * (非 Javadoc)
     *
     * @see
     * com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial
     * #requestInterstitialAd(android.content.Context,
     * com.google.android.gms.ads.mediation.customevent.
     * CustomEventInterstitialListener, java.lang.String,
     * com.google.android.gms.ads.mediation.MediationAdRequest,
     * android.os.Bundle)
     */
    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener interstitialListener, String parameter, MediationAdRequest mediationAdRequest, Bundle bundle) {
        // パラメータ解析
        String[] splitParams = parameter.split(",");
        // With fewer than three comma-separated parts no listener is called at all. For example
        // "a,b" splits into 2 parts and returns here, while "a,b,c,d" uses only the first three.
        if (splitParams.length < 3) {
            return;
        }
        publisherId = splitParams[0];
        mediaId = splitParams[1];
        spotId = splitParams[2];

        // 広告イベントリスナー保持
        this.interstitialListener = interstitialListener;

        // The Cocos2dx activity is used for registration instead of the context passed in.
        final Activity activity = (Activity) Cocos2dxActivity.getContext();

        // インタースッシャル広告表示チェック
        Log.d("IMobileInterstitial", "isShow: " + ImobileSdkAd.isShowAd(spotId));
        // If the spot already has an ad ready, loading is reported at once and registration,
        // listener setup and download are all skipped.
        if(ImobileSdkAd.isShowAd(spotId)) {
            interstitialListener.onAdLoaded();
            return;
        }

        // SDK広告の登録
        ImobileSdkAd.registerSpotFullScreen(activity,  publisherId, mediaId, spotId);

        // The listener is set after registration and before start, so it is in place for the ready
        // or failed event from the download.
        ImobileSdkAd.setImobileSdkAdListener(spotId, new ImobileSdkAdListener() {
            @Override
            public void onAdReadyCompleted() {
                IMobileInterstitial.this.interstitialListener.onAdLoaded();
            }

            @Override
            public void onAdShowCompleted() {
                IMobileInterstitial.this.interstitialListener.onAdOpened();
            }

            @Override
            public void onAdCliclkCompleted() {
                IMobileInterstitial.this.interstitialListener.onAdClicked();
            }

            @Override
            public void onAdCloseCompleted() {
                IMobileInterstitial.this.interstitialListener.onAdClosed();
            }

            @Override
            public void onFailed(FailNotificationReason failNotificationReason) {
                // The SDK's failure reason is not passed on; every failure is reported as error
                // code 0.
                IMobileInterstitial.this.interstitialListener.onAdFailedToLoad(0);
            }
        });

        // 広告のダウンロード
        ImobileSdkAd.start(spotId);
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial
     * #showInterstitial()
     */
    @Override
    public void showInterstitial() {
        // Uses the spotId stored by requestInterstitialAd.
        final Activity activity = (Activity) Cocos2dxActivity.getContext();
        // 広告の表示
        ImobileSdkAd.showAd(activity, spotId);
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial
     * #onDestroy()
     */
    @Override
    public void onDestroy() {
        // Calls the SDK's activity teardown when the mediation layer destroys the adapter.
        ImobileSdkAd.activityDestory();
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial
     * #onPause()
     */
    @Override
    public void onPause() {
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial
     * #onResume()
     */
    @Override
    public void onResume() {
    }
}
