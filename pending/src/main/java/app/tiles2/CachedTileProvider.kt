/*
 * Serves map tiles from an in-memory cache keyed by the "x, y, z" string, loading from TileSource
 * on a miss and storing the result. dispose empties the cache.
 */
package app.tiles2

import app.cache.MemoryCache
import tileoverlay.model.TileProvider
import app.tilesource.TileSource

class CachedTileProvider : TileProvider {
    private val cache = MemoryCache<String, ByteArray>()

    override fun getTile(x: Int, y: Int, z: Int): ByteArray {
        val key = keyOf(x, y, z)
        val cached = cache.get(key)
        if (cached != null) return cached
        val tile = TileSource.loadTile(x, y, z)
        cache.put(key, tile)
        return tile
    }

    override fun dispose() {
        cache.clear()
    }

    companion object {
        private fun keyOf(x: Int, y: Int, z: Int): String = "$x, $y, $z"
    }
}
