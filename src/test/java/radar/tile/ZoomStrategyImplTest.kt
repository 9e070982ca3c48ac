/*
 * Checks how the zoom strategy maps a tile to its ancestor at a lower zoom and back to the tiles
 * under it, and that the tile cache keys tiles by layer as well as by position.
 */
package radar.tile

import app.tiles.TileParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** How the radar finds a lower-zoom tile to stand in for one, and which tiles it covers. */
class ZoomStrategyImplTest {
    private val layer = TileParams.Layer(5, TileParams.Source("radar"))

    @Test
    fun ancestorAndSubTilesCoverTheSameGround() {
        val tile = TileParams(13, 9, 6, "radar", layer, 1000L)
        // From zoom 6 to zoom 4 each coordinate is divided by 4, so 13 gives 3 and 9 gives 2; the
        // expected ancestor omits the trailing 1000L argument.
        val ancestor = ZoomStrategyImpl().getAncestorParams(tile, 4)
        assertEquals(TileParams(3, 2, 4, "radar", layer), ancestor)

        val children = ZoomStrategyImpl.getSubTiles(ancestor, 6)
        // Two zoom levels down, the ancestor splits into 4 by 4 tiles, with x from 12 to 15 and y
        // from 8 to 11.
        assertEquals(16, children.size)
        assertEquals(listOf(12, 8), listOf(children.first().x, children.first().y))
        assertEquals(listOf(15, 11), listOf(children.last().x, children.last().y))
    }

    @Test
    fun cacheKeepsTilesOfLayersApart() {
        val tile = TileParams(1, 2, 3, "radar", layer)
        val other = TileParams(1, 2, 3, "radar", TileParams.Layer(6, TileParams.Source("radar")))
        TileCacheImpl.put(Tile2(tile, ByteArray(1)))
        assertNotNull(TileCacheImpl.get(TileParams(tile)))
        assertNull(TileCacheImpl.get(other))
        TileCacheImpl.remove(tile)
        assertNull(TileCacheImpl.get(tile))
    }
}
