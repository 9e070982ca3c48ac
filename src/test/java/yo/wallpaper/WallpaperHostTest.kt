package yo.wallpaper

import android.graphics.PixelFormat
import android.service.wallpaper.WallpaperService
import com.android.internal.view.BaseSurfaceHolder
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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

    /** What the system does on attaching an engine: creates it, gives it a surface and shows it. */
    private fun attach(engine: WallpaperService.Engine) {
        val holder = engine.surfaceHolder
        engine.onCreate(holder)
        val callbacks = (holder as BaseSurfaceHolder).callbacks
        callbacks.forEach { it.surfaceCreated(holder) }
        engine.onSurfaceCreated(holder)
        callbacks.forEach { it.surfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920) }
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920)
        engine.onVisibilityChanged(true)
    }

    @Test
    fun theEngineOpensTheHomeLandscape() {
        val host = HostStart.loadHost()
        host.model.locationManager.fixedHomeId = HostStart.LONDON
        host.model.locationManager.apply()
        val service = Robolectric.buildService(Wallpaper::class.java).create().get()
        val engine = service.onCreateEngine() as Wallpaper.WallpaperEngine
        attach(engine)
        HostStart.waitFor(20000) { engine.isStarted }
        val landscape = engine.view.screen.getLandscape()
        assertEquals(YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home"), landscape.info?.id)
        HostStart.waitFor { landscape.isAttached }
    }
}
