package ads

/**
 * A loaded native ad; destroy() releases it.
 */
interface NativeAd {
    fun destroy()
}
