package radar.tile

import app.tiles.TileParams

interface TileCache {
    fun get(params: TileParams): Tile2?

    fun put(tileData: Tile2)

    fun remove(tileParams: TileParams)
}
