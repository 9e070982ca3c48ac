package app.tiles

/** A tile of the grid, by its x, y and zoom. */
class TileItem(val x: Int, val y: Int, val zoom: Int)

/** The moment a radar frame shows (GMT ms). */
class DisplayBounds(val time: Long)

/** What the radar's tiles are drawn from: the request mode and the image layer. */
class RadarApi(val mode: String, val layer: TileParams.Layer)

/** The last loading state seen of each tile, by its key. */
class SceneContext {
    private val states = HashMap<String, TileLoadState>()

    fun getState(tile: TileParams): TileLoadState? = states[TileOverlayState.keyOf(tile)]

    fun setState(tile: TileParams, state: TileLoadState) {
        states[TileOverlayState.keyOf(tile)] = state
    }
}

/**
 * How the tile overlay of a radar frame stands: removed from the map, ready (its first tiles are
 * in), shown; pending while a tile was refused for want of loading, load-blocked until a tile is
 * asked for again.
 */
class TileOverlayState {
    var isRemoved = false
    var isReady = false
    var isPending = false
    var isLoadBlocked = false
    var visible = true

    fun isVisible(): Boolean = visible

    companion object {
        /** The key of a tile among the tiles of all frames. */
        fun keyOf(tile: TileParams): String = tile.toString()
    }
}
