/*
 * Wraps an integer ad state code.
 */
package ads

class AdState(val state: Int) {
    /**
     * Only AD_LOADED (1) and AD_SHOWN (3) give true; AD_LOAD_CANCELLED (6) gives false.
     */
    val isLoadedOrShown: Boolean
        get() = when (this.state) {
            AD_LOADED, AD_SHOWN -> true
            else -> false
        }

    companion object {
        const val AD_LOADED = 1
        const val AD_SHOWN = 3
        const val AD_LOAD_CANCELLED = 6
    }
}
