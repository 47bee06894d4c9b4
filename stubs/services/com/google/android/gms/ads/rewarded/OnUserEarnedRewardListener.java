// Stand-in for Google Mobile Ads' reward listener, as RewardedAd.show takes it.
package com.google.android.gms.ads.rewarded;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
