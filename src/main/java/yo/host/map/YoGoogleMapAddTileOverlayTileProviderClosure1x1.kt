package yo.host.map

import com.google.android.gms.maps.model.Tile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import tileoverlay.model.YoTileOverlayOptions

/**
 * Requests a tile on the map's main thread scope and suspends until it is ready.
 */
internal class YoGoogleMapAddTileOverlayTileProviderClosure1x1(
    private val map: YoGoogleMap,
    private val tileOverlayOptions: YoTileOverlayOptions,
    private val x: Int,
    private val y: Int,
    private val z: Int
) : suspend (CoroutineScope) -> Tile {
    override suspend fun invoke(scope: CoroutineScope): Tile {
        // The tile is built in map.mainThreadScope, not the caller's scope. The caller only
        // suspends on await, and any exception from the block is rethrown here.
        return map.mainThreadScope.async(
            block = YoGoogleMapAddTileOverlayTileProviderDeferredTileClosure1x1x1(tileOverlayOptions, x, y, z)
        ).await()
    }
}
