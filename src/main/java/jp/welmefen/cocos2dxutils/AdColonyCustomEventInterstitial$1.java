package jp.welmefen.cocos2dxutils;

import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;

/**
 * Any finished attempt is reported as onAdClosed, whether or not the video played.
 */
class AdColonyCustomEventInterstitial$1
  implements AdColonyAdListener
{
  private AdColonyCustomEventInterstitial owner;

  AdColonyCustomEventInterstitial$1(AdColonyCustomEventInterstitial interstitial)
  {
    this.owner = interstitial;
  }

  public void onAdColonyAdAttemptFinished(AdColonyAd ad)
  {
    this.owner.listener.onAdClosed();
  }

  public void onAdColonyAdStarted(AdColonyAd ad)
  {
    this.owner.listener.onAdOpened();
  }
}
