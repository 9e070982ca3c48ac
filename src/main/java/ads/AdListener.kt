package ads

/**
 * Events of one loaded or loading ad. Every event is optional to handle.
 */
interface AdListener {
    fun onAdLoaded() {}

    fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {}

    fun onAdImpression() {}

    fun onAdClicked() {}

    fun onAdClosed() {}
}
