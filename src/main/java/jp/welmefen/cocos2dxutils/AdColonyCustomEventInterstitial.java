/*
 * Adapts an AdColony V4VC video ad to a Google mediation custom interstitial.
 * requestInterstitialAd builds the ad and maps its started and attempt-finished callbacks to
 * onAdOpened and onAdClosed. It then reports loaded or failed at once, based on isReady.
 * showInterstitial plays the ad built by the last request, so a request must come first. The
 * lifecycle methods do nothing.
 */
package jp.welmefen.cocos2dxutils;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;

public class AdColonyCustomEventInterstitial implements CustomEventInterstitial
{
	private AdColonyV4VCAd videoAd;
	private CustomEventInterstitialListener listener;
	
	@Override
	public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter,
			MediationAdRequest mediationAdRequest, Bundle customEventExtras) 
	{
		this.listener = listener;
		videoAd = new AdColonyV4VCAd();
		videoAd.withListener(new AdColonyAdListener()
		{
			public void onAdColonyAdAttemptFinished(AdColonyAd ad)
			{
				AdColonyCustomEventInterstitial.this.listener.onAdClosed();
			}

			public void onAdColonyAdStarted(AdColonyAd ad)
			{
				AdColonyCustomEventInterstitial.this.listener.onAdOpened();
			}
		});
		
		// Readiness is checked once here; if the ad becomes ready later, no onAdLoaded is sent.
		if(videoAd.isReady())
		{
			this.listener.onAdLoaded();
		}
		else
		{
			this.listener.onAdFailedToLoad(0);
		}
	}

	@Override
	public void showInterstitial() {
		this.videoAd.show();
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onResume() {
		
	}

}
