package util.cache

/**
 * A key-value cache that keeps insertion order, so the oldest entry can be dropped first.
 */
open class BaseCache<K : Any, V> {
    private val map = LinkedHashMap<K, V?>()

    open fun put(key: K, value: V?) {
        map[key] = value
    }

    operator fun get(key: K): V? = map[key]

    fun size(): Int = map.size

    fun removeOldest() {
        val iterator = map.keys.iterator()
        if (iterator.hasNext()) {
            iterator.next()
            iterator.remove()
        }
    }
}
