package app.tiles

import radar.tile.Tile2
import radar.tile.TileState

/** The loading state of a tile as the repository holds it. */
object TextureTaskFactory {
    fun getTileState(tile: Tile2): TileLoadState = when (tile.state) {
        TileState.STATE_DEFAULT -> TileLoadState.DEFAULT
        TileState.STATE_LOADING -> TileLoadState.LOADING
        TileState.STATE_LOADED -> TileLoadState.LOADED
        TileState.STATE_ERROR -> TileLoadState.ERROR
    }
}

/** The tile's image bytes. */
val Tile2.bytes: ByteArray
    get() = data
