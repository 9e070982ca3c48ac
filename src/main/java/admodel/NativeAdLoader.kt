package admodel

/**
 * Loads the native ad of one ad unit.
 */
interface NativeAdLoader {
    val isLoading: Boolean
}
