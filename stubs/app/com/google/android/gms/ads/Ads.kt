// Stand-in for Google Mobile Ads (only 19.0.1 is served, without the rewarded API the app calls):
// a plain ad that always loads; showing it grants the reward once, then reports it dismissed.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError private constructor()

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    /**
     * Takes no RewardItem here, unlike the library, whose onUserEarnedReward receives one.
     */
    fun onUserEarnedReward()
}
