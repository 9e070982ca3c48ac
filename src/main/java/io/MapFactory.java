/*
 * Creates a ConcurrentHashMap with the given initial capacity and returns it as a Map.
 */
package io;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MapFactory {
    public static final <K, V> Map<K, V> createConcurrentMap(int size) {
        return new ConcurrentHashMap<>(size);
    }
}
