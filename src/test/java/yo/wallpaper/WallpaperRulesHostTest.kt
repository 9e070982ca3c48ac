package yo.wallpaper

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServerRule
import yo.host.HostStart
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * What the started wallpaper follows: hidden, its landscape stops playing and plays again when shown; a landscape
 * chosen for the home in the app opens on the wallpaper.
 */
@RunWith(RobolectricTestRunner::class)
class WallpaperRulesHostTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun theEngineFollowsItsVisibilityAndTheHomesLandscape() {
        val engine = WallpaperStart.start()
        val nest = engine.view.screen.landscapeController.nest
        HostStart.waitFor { nest.isPlay() }

        engine.onVisibilityChanged(false)
        HostStart.waitFor { !nest.isPlay() }
        engine.onVisibilityChanged(true)
        HostStart.waitFor { nest.isPlay() }

        val info = LocationInfoCollection.get(HostStart.LONDON)
        info.landscapeId = "com.yowindow.sky"
        info.apply()
        YoModel.locationManager.invalidate()
        YoModel.locationManager.apply()
        HostStart.waitFor(20000) { engine.view.screen.getLandscape().info?.id == "com.yowindow.sky" }
    }
}
