/*
 * Adapts Unity Ads to a Google mediation custom interstitial. The server parameter carries a game
 * id and a zone id separated by a comma. If Unity Ads can already show an ad, load is reported at
 * once. Otherwise Unity Ads is initialised with the cocos2d-x activity and a forwarder that passes
 * fetch results to the listener. showInterstitial installs a fresh forwarder for the saved
 * listener, selects the saved zone and shows the ad only when one is available. When none is
 * available, nothing is reported.
 */
package jp.welmefen.cocos2dxutils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.unity3d.ads.android.UnityAds;

import org.cocos2dx.lib.Cocos2dxActivity;

public class UnityAdsCustomEventInterstitial
  implements CustomEventInterstitial
{
  private CustomEventInterstitialListener listener;
  private String zoneId;

  public void onDestroy()
  {
    Log.d("Ads UnityAds", "onDestroy");
  }

  public void onPause()
  {
    Log.d("Ads UnityAds", "onPause");
  }

  public void onResume()
  {
    Log.d("Ads UnityAds", "onResume");
  }

  public void requestInterstitialAd(Context context, CustomEventInterstitialListener interstitialListener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle customEventExtras)
  {
    Log.d("Ads UnityAds", "requestInterstitialAd");
    // For example, "123,video" gives gameId "123" and zone "video"; a parameter with no comma
    // makes params[1] throw.
    String[] params = serverParameter.split(",");
    String gameId = params[0];
    this.zoneId = params[1];
    this.listener = interstitialListener;
    if ((UnityAds.canShow()) && (UnityAds.canShowAds()))
    {
      Log.d("Ads UnityAds", "Ad is ready");
      interstitialListener.onAdLoaded();
      return;
    }
    // The cast needs the cocos2d-x context to be an Activity.
    Activity activity = (Activity)Cocos2dxActivity.getContext();
    String message = "gameID is " + gameId + " zone is " + this.zoneId;
    Log.d("Ads UnityAds", message);
    UnityAds.init(activity, gameId, new UnityCustomInterstitialEventForwarder(interstitialListener));
    UnityAds.setDebugMode(false);
    UnityAds.setTestMode(false);
  }

  public void showInterstitial()
  {
    if ((UnityAds.canShow()) && (UnityAds.canShowAds()))
    {
      // The listener is set again before showing, so show and hide events go to the listener from
      // the latest request.
      UnityAds.setListener(new UnityCustomInterstitialEventForwarder(this.listener));
      UnityAds.setZone(this.zoneId);
      UnityAds.show();
    }
  }
}
