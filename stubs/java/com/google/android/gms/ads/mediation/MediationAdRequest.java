/* Stand-in for AdMob's MediationAdRequest (ad services are not rebuilt); the custom events read nothing from it. */
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
