/*
 * Serves radar tile bytes to a tile overlay from a TileRepository, answering with a shared empty
 * array whenever a tile must not be loaded. Each getTile call mirrors the tile's state into the
 * SceneContext. When prepareTiles has registered a batch of tiles, each one is removed as it
 * finishes, and doneListener is called once the batch is empty. With no prepared tiles, nothing is
 * tracked and doneListener never fires.
 */
package app.tiles

import app.common.DebugFlags
import app.common.Log2
import app.debug.DebugLog
import tileoverlay.model.TileProvider
import radar.tile.TileRepository
import app.tiles.TileOverlayState as NumberUtils

class RadarTileProvider(
    private val myTileRepository: TileRepository,
    private val myTimeMoment: DisplayBounds,
    private val myApi: RadarApi,
    private val tileStateRegistry: SceneContext,
    var overlay: NumberUtils? = null
) : TileProvider {

    var errorListener: ((Throwable) -> Unit)? = null
    var doneListener: (() -> Unit)? = null
    var allowLoading = true

    private val tileStates: MutableMap<String, TileLoadState> = mutableMapOf()


    fun prepareTiles(items: List<TileItem>) {

        for (item in items) {

            val tile = TileParams(item, myTimeMoment, myApi)
            tileStates[NumberUtils.keyOf(tile)] = TileLoadState.DEFAULT

        }
    }

    override fun getTile(x: Int, y: Int, zoom: Int): ByteArray? {

        if (disposed) return emptyTile

        val tile = TileParams(x, y, zoom, myTimeMoment, myApi)

        if (overlay?.isRemoved == true) {
            Log2.infoTag(TAG, "getTile: $tile, skipping... Overlay removed!!!")
            return emptyTile
        }

        // Loading is blocked only while the overlay reports not ready and allowLoading is false,
        // and the overlay is then marked pending. With no overlay, the null comparison is false,
        // so this check never blocks.
        if (overlay?.isReady == false && !allowLoading) {
            if (overlay?.isVisible() == false) {
                Log2.infoTag(TAG, "getTile: $tile, skipping tile load. Overlay is invisible")
            }
            overlay?.isPending = true
            return emptyTile

        }



        overlay?.isLoadBlocked = false

        // With a threshold of 5, zoom 4 returns the empty array, zoom 5 marks the tile atThreshold
        // and zoom 6 loads normally.
        if (myTileRepository.zoomThreshold == zoom) {
            tile.atThreshold = true
        } else if (zoom < myTileRepository.zoomThreshold) {
            Log2.infoTag(TAG, "getTile: WARNING, unsupported zoom level requested $zoom")
            return emptyTile
        }

        val tileData = myTileRepository.getTile(tile)

        if (DebugFlags.enabled && tileData == null) {
            throw IllegalStateException("getTile: tile data empty for $tile")
        }

        if (tileData == null) {
            DebugLog.logError(TAG, "getTile: tile data empty")
            return emptyTile
        }

        val tileState = TextureTaskFactory.getTileState(tileData)

        if (tileStateRegistry.getState(tile) != tileState) {
            tileStateRegistry.setState(tile, tileState)
        }

        // While any tile is tracked, a loading tile's key is written even if prepareTiles never
        // registered it, so its finish is awaited too.
        if (tileStates.isNotEmpty() && tileState === TileLoadState.LOADING) {
            tileStates[NumberUtils.keyOf(tile)] = tileState
        }

        // The key is removed once the tile has finished, so a tile counts as done only when
        // its load completes.
        if (tileStates.isNotEmpty() && tileState.isFinished) {
            // remove returns null for keys that were never tracked, so only the tile that empties
            // the map triggers doneListener.
            if (tileStates.remove(NumberUtils.keyOf(tile)) != null && tileStates.isEmpty()) {
                doneListener?.invoke()
            }
        }

        val state = tileData.state

        DebugLog.logVerbose(
            TAG, "getTile: $tile state=$state, tileStateMapSize=${tileStates.size}"
        )

        return tileData.bytes
    }

    private val emptyTile = ByteArray(0)

    private var disposed: Boolean = false

    override fun dispose() {
        disposed = true

    }

    companion object {
        private const val TAG = "RadarTileProvider"
    }

}
