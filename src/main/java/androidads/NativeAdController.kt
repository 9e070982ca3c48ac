package androidads

/**
 * A native ad shown in a view; dispose() releases it.
 */
interface NativeAdController {
    fun dispose()
}
