/*
 * Holds one tile's parameters, raw bytes and load state, plus created and last-used times that
 * start at 0 and that nothing here sets.
 */
package radar.tile

import app.tiles.TileParams

class Tile2 {
    @JvmField var params: TileParams

    @JvmField var createdTime: Long = 0L
    @JvmField var lastUsedTime: Long = 0L

    /**
     * Without an explicit state the tile counts as already loaded, so isLoaded() returns true for
     * it.
     */
    constructor(tileParams: TileParams, data: ByteArray) : this(tileParams, TileState.STATE_LOADED, data)

    constructor(tileParams: TileParams, state: TileState, data: ByteArray) {
        this.params = tileParams
        this.state = state
        this.data = data
    }

    @JvmField var state: TileState = TileState.STATE_DEFAULT

    @JvmField var data: ByteArray

    fun isError(): Boolean {
        // Compares by identity with the TileState constants, so only those exact instances match.
        return state === TileState.STATE_ERROR
    }

    fun isLoaded(): Boolean {
        return state === TileState.STATE_LOADED
    }

    fun isLoading(): Boolean {
        return state === TileState.STATE_LOADING
    }

    override fun toString(): String {
        return "param=" + params.toString() + ",state=" + state + ",size=" + data.size
    }

    companion object TileDataCompanion {
        @JvmField var maxTiles = 256
    }

}
