package collection

/**
 * A map keeping its keys in insertion order; a null value stands for a key without a value (a bare
 * query flag such as "&hms").
 */
class SimpleMap<K, V> {
    private val map = LinkedHashMap<K, V?>()

    fun put(key: K, value: V?) {
        map[key] = value
    }

    fun get(key: K): V? = map[key]

    fun keys(): Set<K> = map.keys
}
