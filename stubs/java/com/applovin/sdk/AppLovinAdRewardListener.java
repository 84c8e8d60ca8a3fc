/* Stand-in for AppLovin's AppLovinAdRewardListener (ad services are not rebuilt): the project passes none. */
package com.applovin.sdk;

public interface AppLovinAdRewardListener {
}
