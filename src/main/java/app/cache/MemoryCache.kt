package app.cache

/** Values kept in memory by key until cleared. */
class MemoryCache<K, V> {
    private val map = HashMap<K, V>()

    fun get(key: K): V? = map[key]

    fun put(key: K, value: V) {
        map[key] = value
    }

    fun clear() {
        map.clear()
    }
}
