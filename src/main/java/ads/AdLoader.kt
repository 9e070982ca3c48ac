package ads

/**
 * Loads native ads for one ad unit.
 */
interface AdLoader {
    fun load()

    interface Builder {
        fun createAdLoader(nativeAdListener: NativeAdListener, adListener: AdListener): AdLoader
    }
}
