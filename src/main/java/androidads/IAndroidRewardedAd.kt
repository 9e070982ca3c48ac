/*
 * Adds showing the rewarded ad over an activity, reporting to the listener.
 */
package androidads

import admodel.RewardedAdListener
import ads.RewardedAd
import android.app.Activity

interface IAndroidRewardedAd : RewardedAd {
    fun show(activity: Activity, listener: RewardedAdListener)
}
