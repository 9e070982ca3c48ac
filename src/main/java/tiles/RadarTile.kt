package tiles

import app.tiles.TileParams
import radar.tile.TileState

/**
 * A radar tile: where it lies on the tile grid and the frame time it shows (bounds), whether that
 * frame is the live one, and how far its loading got. A frame of the timeline is the tile of its
 * time at zoom 0.
 */
class RadarTile(val bounds: TileParams, val isLive: Boolean) {
    var state: TileState = TileState.STATE_DEFAULT

    val time: Long
        get() = bounds.time

    override fun toString(): String = "$bounds, live=$isLive, state=$state"
}
