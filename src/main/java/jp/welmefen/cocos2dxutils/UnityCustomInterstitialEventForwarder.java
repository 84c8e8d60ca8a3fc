/*
 * Forwards Unity Ads events to a Google mediation interstitial listener. Fetch completion and
 * failure become loaded and failed-to-load, and show and hide become opened and closed. A video
 * completed without skipping also calls AdmobManager.rewardAdCompleted. Every event is logged
 * under the same tag.
 */
package jp.welmefen.cocos2dxutils;

import android.util.Log;

import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.unity3d.ads.android.IUnityAdsListener;

public class UnityCustomInterstitialEventForwarder
  implements IUnityAdsListener
{
  /**
   * Used by the fetch and show callbacks only; the video callbacks never touch it.
   */
  private CustomEventInterstitialListener listener;

  public UnityCustomInterstitialEventForwarder(CustomEventInterstitialListener listener)
  {
    this.listener = listener;
  }

  public void onFetchCompleted()
  {
    Log.d("Ads UnityAds", "onFetchCompleted");
    this.listener.onAdLoaded();
  }

  public void onFetchFailed()
  {
    Log.d("Ads UnityAds", "onFetchFailed");
    this.listener.onAdFailedToLoad(0);
  }

  public void onHide()
  {
    Log.d("Ads UnityAds", "onHide");
    this.listener.onAdClosed();
  }

  public void onShow()
  {
    Log.d("Ads UnityAds", "onShow");
    this.listener.onAdOpened();
  }

  public void onVideoCompleted(String itemKey, boolean skipped)
  {
    Log.d("Ads UnityAds", "onVideoCompleted");
    // Only an unskipped, completed video sends the reward; onAdClosed follows in onHide.
    if (!skipped)
    {
      AdmobManager.rewardAdCompleted();
    }
  }

  public void onVideoStarted()
  {
    Log.d("Ads UnityAds", "onVideoStarted");
  }
}
