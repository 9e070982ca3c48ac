/*
 * Adds showing a loaded interstitial ad over the given activity.
 */
package androidads

import ads.Interstitial
import android.app.Activity

interface IAndroidInterstitial : Interstitial {
    fun show(activity: Activity)
}
