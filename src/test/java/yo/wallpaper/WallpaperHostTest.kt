package yo.wallpaper

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServerRule
import yo.host.HostStart
import yo.lib.mp.model.YoModel

/**
 * The live wallpaper as the system runs it: the service makes an engine, which gets its surface, shows, opens the
 * home's landscape on its own GL thread and lays it out there frame by frame.
 */
@RunWith(RobolectricTestRunner::class)
class WallpaperHostTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun theEngineOpensTheHomeLandscape() {
        val engine = WallpaperStart.start()
        val landscape = engine.view.screen.getLandscape()
        assertEquals(YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home"), landscape.info?.id)
        HostStart.waitFor { landscape.isAttached }
    }
}
