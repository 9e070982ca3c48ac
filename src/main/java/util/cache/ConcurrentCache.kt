/*
 * Thin wrapper over ConcurrentHashMap; getKeys returns the live key view, so later puts and
 * removes show through it.
 */
package util.cache

import java.util.concurrent.ConcurrentHashMap

class ConcurrentCache<K : Any, V> {
    private val map = ConcurrentHashMap<K, V>()

    operator fun get(key: K): V? = map[key]

    fun remove(key: K) {
        map.remove(key)
    }

    fun put(key: K, value: V) {
        map[key] = value
    }

    fun clear() {
        map.clear()
    }

    fun getKeys(): Set<K> = map.keys

    fun size(): Int = map.size
}
