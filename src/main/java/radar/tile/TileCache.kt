/*
 * Keys cached tile data by its params: look up, store, drop.
 */
package radar.tile

import app.tiles.TileParams

interface TileCache {
    operator fun get(params: TileParams): Tile2?

    fun put(tileData: Tile2)

    fun remove(tileParams: TileParams)
}
