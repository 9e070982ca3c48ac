/*
 * Builds a RadarTileProvider over a TileRepository whose requests answer at once with three fixed
 * bytes, then checks the tiles it hands out by zoom. Tiles below the image's minimum zoom come
 * back empty. A prepared tile gives the loaded bytes, and reports done, once its request has
 * finished. With loading off, a tile comes back empty and the overlay is pending.
 */
package app.tiles

import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import radar.tile.TileCacheImpl
import radar.tile.TileRepository
import request.RequestDispatcher
import request.TileRequestFactory
import tiles.TileRequest
import yo.lib.mp.model.radar.CapabilitiesData
import yo.lib.mp.model.radar.Extent
import yo.lib.mp.model.radar.ImageData

/** A radar frame's tiles come from the repository; below the radar's zoom, or while loading is off, they are empty. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RadarTileProviderTest {
    private val layer = TileParams.Layer(5, TileParams.Source("radar"))

    /**
     * Completes inside execute: the data and both flags are set before finished is dispatched, so
     * listeners see a loaded request.
     */
    private class FixedRequest(params: TileParams) : TileRequest(params) {
        override fun execute() {
            data = byteArrayOf(1, 2, 3)
            hasData = true
            isCompleted = true
            finished.dispatch(null)
        }
    }

    @Test
    fun frameTileIsLoadedFromTheRepository() {
        // Empties the TileCacheImpl cache so getTile cannot answer from tiles left by earlier
        // tests.
        TileCacheImpl.clearAndCancelTimer()
        val repository = TileRepository(RequestDispatcher(), TileRequestFactory { FixedRequest(it) })
        val image = ImageData()
        // The image takes the layer's id so the capabilities match this layer. Its minZoom of 4 is
        // why zoom 3 comes back empty.
        image.id = layer.id
        image.extent = Extent().also { it.minZoom = 4 }
        repository.capabilities = CapabilitiesData().also { it.images = listOf(image) }
        val overlay = TileOverlayState()
        val provider = RadarTileProvider(repository, DisplayBounds(0L), RadarApi("radar", layer), SceneContext(), overlay)
        var done = false
        provider.doneListener = { done = true }
        provider.prepareTiles(listOf(TileItem(3, 5, 4)))

        assertEquals(0, provider.getTile(3, 5, 3)!!.size)
        provider.getTile(3, 5, 4)
        // Still loading: a prepared tile counts as done only once it has loaded.
        assertFalse(done)
        // Polls for up to 5 s, sleeping 10 ms and running the main looper each time, until the
        // loaded bytes come back.
        val deadline = System.currentTimeMillis() + 5000
        while (!provider.getTile(3, 5, 4)!!.contentEquals(byteArrayOf(1, 2, 3)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertArrayEquals(byteArrayOf(1, 2, 3), provider.getTile(3, 5, 4))
        assertTrue(done)

        provider.allowLoading = false
        assertEquals(0, provider.getTile(4, 5, 4)!!.size)
        assertTrue(overlay.isPending)
    }
}
