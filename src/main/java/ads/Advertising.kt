package ads

import app.common.AppContext
import core.MpContext

/**
 * The ad network: creates the ads for ad unit ids.
 */
interface Advertising {
    fun initialize()

    fun ensureInitialized()

    fun createInterstitial(id: String): Interstitial

    fun createRewardedAd(id: String): RewardedAd

    fun createNativeAdLoaderBuilder(context: AppContext, id: String): AdLoader.Builder

    fun createAdaptiveBannerSize(context: MpContext, windowWidth: Int): AdSize?
}
