/*
 * Receives each native ad that the loader delivers once it has loaded.
 */
package ads

interface NativeAdListener {
    fun onNativeAdLoaded(nativeAd: NativeAd)
}
