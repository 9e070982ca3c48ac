package app.diskcache

import java.io.IOException

internal class DetachOnError(
    private val cache: DiskLruCache,
    private val editor: DiskLruCache.Editor,
) : (IOException) -> Unit {
    override fun invoke(e: IOException) {
        detachOnError(e)
    }

    /** Detaches the editor while holding the cache lock. */
    fun detachOnError(e: IOException) {
        // Detaching changes cache state, so it runs under the same lock the cache uses for its
        // entries.
        synchronized(cache) {
            editor.detach()
        }
    }
}
