package radar.tile

import app.tiles.TileParams

/** Told by the tile repository when a tile starts loading and when its data (or error tile) is there. */
interface TileListener {
    fun onTileReady(tile: Tile2)

    fun onTileLoading(params: TileParams)
}
