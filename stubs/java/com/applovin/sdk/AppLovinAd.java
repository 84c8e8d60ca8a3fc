/* Stand-in for AppLovin's AppLovinAd (ad services are not rebuilt): a loaded ad. */
package com.applovin.sdk;

public class AppLovinAd {
}
