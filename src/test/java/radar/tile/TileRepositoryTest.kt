/*
 * Tests the radar tile repository with a request factory that makes FixedRequest objects, so each
 * download answers at once with fixed bytes and no network is used. getTile hands back a loading
 * tile first. The fetch helper then pumps the main looper until the listener reports the finished
 * tile, which is checked for data, error state and caching. The tile cache is a shared object, so
 * it is emptied before each test.
 */
package radar.tile

import android.os.Looper
import app.tiles.TileParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import request.RequestDispatcher
import request.TileRequestFactory
import tiles.TileRequest
import yo.lib.mp.model.radar.CapabilitiesData
import yo.lib.mp.model.radar.Extent
import yo.lib.mp.model.radar.ImageData

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TileRepositoryTest {
    private val layer = TileParams.Layer(5, TileParams.Source("radar"))

    /** A download that answers with the given bytes (none: the download failed). */
    private class FixedRequest(params: TileParams, private val bytes: ByteArray?) : TileRequest(params) {
        override fun execute() {
            data = bytes
            // An empty array counts as no data, the same as null.
            hasData = bytes != null && bytes.isNotEmpty()
            isCompleted = true
            // All fields are set before finished is dispatched, so whatever listens to it sees the
            // final state.
            finished.dispatch(null)
        }
    }

    @Before
    fun clearCache() {
        TileCacheImpl.clearAndCancelTimer()
    }

    private fun repository(bytes: ByteArray?): TileRepository {
        val repository = TileRepository(RequestDispatcher(), TileRequestFactory { FixedRequest(it, bytes) })
        val extent = Extent()
        extent.minZoom = 4
        val image = ImageData()
        image.id = layer.id
        image.extent = extent
        // The only image has the layer's id and a minimum zoom of 4, the zoom at which every tile
        // in these tests is asked for.
        repository.capabilities = CapabilitiesData().also { it.images = listOf(image) }
        return repository
    }

    private fun fetch(repository: TileRepository, params: TileParams): Tile2 {
        var ready: Tile2? = null
        repository.setListener(object : TileListener {
            override fun onTileReady(tile: Tile2) {
                ready = tile
            }

            override fun onTileLoading(params: TileParams) {}
        })
        // The first answer must be a tile still loading; the finished one arrives only through the
        // listener.
        assertTrue(checkNotNull(repository.getTile(params)).isLoading())
        val deadline = System.currentTimeMillis() + 5000
        // Each pass sleeps 10 ms and then runs what is queued on the main looper, for at most 5 s;
        // if the listener never fires, checkNotNull below fails the test.
        while (ready == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return checkNotNull(ready)
    }

    @Test
    fun tileIsDownloadedCachedAndHandedToTheListener() {
        val repository = repository(byteArrayOf(1, 2, 3))
        val tile = fetch(repository, TileParams(3, 5, 4, "radar", layer))
        assertTrue(tile.isLoaded())
        assertArrayEquals(byteArrayOf(1, 2, 3), tile.data)
        // Asked again, the tile comes from the cache.
        assertSame(tile, repository.getTile(TileParams(3, 5, 4, "radar", layer)))
    }

    @Test
    fun failedDownloadGivesTheErrorTile() {
        val repository = repository(null)
        repository.setErrorTileData(byteArrayOf(9))
        val tile = fetch(repository, TileParams(6, 2, 4, "radar", layer))
        assertTrue(tile.isError())
        assertArrayEquals(byteArrayOf(9), tile.data)
    }

    @Test
    fun layerMissingFromTheCapabilitiesIsDownloadedAtItsOwnZoom() {
        val repository = repository(byteArrayOf(4))
        // Replacing the capabilities with no images leaves the layer without an entry, yet the
        // tile is still fetched.
        repository.capabilities = CapabilitiesData().also { it.images = emptyList() }
        assertArrayEquals(byteArrayOf(4), fetch(repository, TileParams(3, 5, 4, "radar", layer)).data)
    }
}
