package app.diskcache

import okio.ForwardingSource
import okio.Source

/**
 * On its first close, lowers the entry's count of open sources and removes the entry
 * from the cache once it is a zombie with no sources left open.
 */
class LockingSource(
    source: Source,
    private val cache: DiskLruCache,
    private val entry: DiskLruCache.Entry,
) : ForwardingSource(source) {
    private var closed = false
    override fun close() {
        // The delegate is closed on every call, but the count below drops only once per source.
        super.close()
        if (!closed){
            closed = true
            // The count and zombie check are read and changed under the cache lock, so two sources
            // closing together cannot both miss the zero.
            synchronized(cache) {
                entry.lockingSourceCount--
                if (entry.lockingSourceCount == 0 && entry.zombie) {
                    // A zombie entry stays until its last open source closes; then it is removed
                    // here.
                    cache.removeEntry(entry)
                }
            }
        }
    }
}
