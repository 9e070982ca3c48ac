/*
 * Suspend closure that builds one 256 by 256 tile by calling the overlay provider with the stored
 * x, y and z; the scope argument is unused.
 */
package yo.host.map

import com.google.android.gms.maps.model.Tile
import kotlinx.coroutines.CoroutineScope
import tileoverlay.model.YoTileOverlayOptions

internal class YoGoogleMapAddTileOverlayTileProviderDeferredTileClosure1x1x1(
    private val tileOverlayOptions: YoTileOverlayOptions,
    private val x: Int,
    private val y: Int,
    private val z: Int,
) : suspend (CoroutineScope) -> Tile {

    override suspend fun invoke(scope: CoroutineScope): Tile {
        return Tile(256, 256, tileOverlayOptions.provider.getTile(x, y, z))
    }
}
