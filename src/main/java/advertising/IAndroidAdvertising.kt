package advertising

import ads.Advertising
import ads.GdprController
import android.view.LayoutInflater
import common.AndroidContext

/**
 * The ad network on Android: besides the ads, the consent (GDPR) controller and the native ad
 * views.
 */
interface IAndroidAdvertising : Advertising {
    fun createGdprController(): GdprController

    fun loadNativeAd(context: AndroidContext, id: String)

    fun createNativeAdView(inflater: LayoutInflater)
}
