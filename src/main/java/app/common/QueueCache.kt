/*
 * A cache with a size limit that evicts its oldest entries before each insert. A limit below 1
 * keeps the default of 1.
 */
package app.common

import util.cache.BaseCache

class QueueCache(n: Int) : BaseCache<Any, Any>() {
    private var myN = 1

    init {
        if (n > 0) {
            setN(n)
        }
    }

    private fun setN(n: Int) {
        if (n < 1) {
            Log2.logSevere("Unexpected n value, n=$n")
            return
        }
        myN = n
    }

    /**
     * With a limit of 3 and 3 entries, one oldest entry is removed before the new one goes in.
     * After 100 removals it logs the failure and inserts anyway.
     */
    override fun put(key: Any, value: Any?) {
        // evict oldest entries until there is room, giving up after 100 attempts
        var c = 100
        while (this.size() >= myN) {
            if (c-- <= 0) {
                Log2.logSevere("infinite loop in QueueCache")
                break
            }
            removeOldest()
        }
        super.put(key, value)
    }
}
