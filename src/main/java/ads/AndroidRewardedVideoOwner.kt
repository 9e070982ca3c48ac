/*
 * Shows the owned rewarded ad in an Activity, but only if the ad has already loaded.
 */
package ads

import ads.GdprController
import admodel.RewardedAdListener
import android.app.Activity
import androidads.IAndroidRewardedAd
import yo.lib.mp.model.ad.RewardedVideoOwner

class AndroidRewardedVideoOwner(
    id: String,
    factory: GdprController
) : RewardedVideoOwner(id, factory) {

    fun showRewardedVideo(activity: Activity) {
        // Reset before every attempt, so a reward from an earlier showing does not carry over.
        isRewarded = false

        val isLoaded = rewardedAd.isLoaded()

        log("showAd: loaded=$isLoaded")

        // An ad that has not loaded returns silently after logging, and nothing is shown.
        if (!isLoaded) return

        // The listener overrides nothing and relies on RewardedAdListener's default members.
        val listener = object : RewardedAdListener {}

        (rewardedAd as IAndroidRewardedAd).show(activity, listener)
    }
}
