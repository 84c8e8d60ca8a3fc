/* Stand-in for AdMob's RewardItem (ad services are not rebuilt): the reward handed to onRewarded. */
package com.google.android.gms.ads.reward;

public class RewardItem {
}
