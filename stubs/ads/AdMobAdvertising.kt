// Stand-in for the ad networks' SDKs (AdMob, Huawei Ads, myTarget), which cannot be had here. No
// ad network is reachable, so no ad ever loads: every load ends in the networks' "no fill" error
// (3) on the main thread, and nothing is shown.
package ads

import admodel.RewardedAdListener
import advertising.IAndroidAdvertising
import androidads.IAndroidInterstitial
import androidads.IAndroidRewardedAd
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import common.AndroidContext
import app.common.AppContext
import core.MpContext
import geo.LocationPoint

class AdMobAdvertising : IAndroidAdvertising {
    private val handler = Handler(Looper.getMainLooper())
    private var initialized = false

    override fun initialize() {
        initialized = true
    }

    override fun ensureInitialized() {
        if (!initialized) initialize()
    }

    override fun createInterstitial(id: String): Interstitial = object : IAndroidInterstitial {
        private var listener: AdListener? = null
        private var loading = false

        override fun setListener(listener: AdListener?) {
            this.listener = listener
        }

        override fun isLoaded() = false

        override fun isLoading() = loading

        override fun load(location: LocationPoint?, isNonPersonalized: Boolean) {
            loading = true
            handler.post {
                loading = false
                listener?.onAdFailedToLoad(NO_FILL, "No ad network")
            }
        }

        override fun show(activity: Activity) {
        }
    }

    override fun createRewardedAd(id: String): RewardedAd = object : IAndroidRewardedAd {
        override fun isLoaded() = false

        override fun show(activity: Activity, listener: RewardedAdListener) {
        }
    }

    override fun createNativeAdLoaderBuilder(context: AppContext, id: String) = object : AdLoader.Builder {
        override fun createAdLoader(nativeAdListener: NativeAdListener, adListener: AdListener) = object : AdLoader {
            override fun load() {
                handler.post { adListener.onAdFailedToLoad(NO_FILL, "No ad network") }
            }
        }
    }

    override fun createAdaptiveBannerSize(context: MpContext, windowWidth: Int): AdSize? = null

    override fun createGdprController(): GdprController = UmpGdprController()

    override fun loadNativeAd(context: AndroidContext, id: String) {
    }

    override fun createNativeAdView(inflater: LayoutInflater) {
    }

    companion object {
        const val NO_FILL = 3
    }
}
