/* Stand-in for AppLovin's AppLovinAdVideoPlaybackListener (ad services are not rebuilt): the project passes none. */
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
}
