package radar.tile

import app.tiles.TileParams
import request.RequestDispatcher
import tiles.TileRequest

// The forms in which the repository reads tiles, requests and the dispatcher.

internal val Tile2.isLoaded: Boolean
    get() = isLoaded()

internal val Tile2.isLoading: Boolean
    get() = isLoading()

internal val Tile2.isError: Boolean
    get() = isError()

/** When the tile's data was loaded. */
internal var Tile2.loadTime: Long
    get() = createdTime
    set(value) {
        createdTime = value
    }

/** When a failed refresh last found the loaded tile still good. */
internal var Tile2.updateTime: Long
    get() = lastUsedTime
    set(value) {
        lastUsedTime = value
    }

internal val TileRequest.params: TileParams
    get() = tileParams

internal fun RequestDispatcher.setListener(value: RequestDispatcher.RequestListener?) {
    listener = value
}
