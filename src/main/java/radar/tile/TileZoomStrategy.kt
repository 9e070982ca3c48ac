package radar.tile

import app.tiles.TileParams

/** How a tile is made from a tile of a lower zoom while its own data is not there. */
interface TileZoomStrategy {
    fun getAncestorParams(params: TileParams, zoom: Int): TileParams

    fun upscaleTile(targetParams: TileParams, sourceTile: Tile2): Tile2
}
