/*
 * Shows the shared interstitial inside an Android Activity, refusing to do so once the owner
 * reports it was never loaded.
 */
package ads

import ads.GdprController
import android.app.Activity
import androidads.IAndroidInterstitial
import app.common.Log2
import yo.lib.mp.model.ad.InterstitialOwner

class AndroidInterstitialOwner(id: String, factory: GdprController) : InterstitialOwner(id, factory) {
    fun showInterstitial(activity: Activity) {
        // wasLoaded false means there is no usable interstitial, so this throws.
        if (!wasLoaded) throw IllegalStateException("interstitial is null, InterstitialOwner disposed")

        // A load that is still pending only logs a warning, and show is still called.
        if (!interstitial.isLoaded()) Log2.warning("Interstitial is not loaded yet")

        (interstitial as IAndroidInterstitial).show(activity)
    }
}
