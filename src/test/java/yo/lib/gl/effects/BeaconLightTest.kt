package yo.lib.gl.effects

import android.app.Application
import android.os.Handler
import android.os.Looper
import app.common.App
import app.landscape.stage.LandscapeStage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import stubs.gl.HeadlessRenderer
import yo.lib.gl.effects.beaconLight.BeaconLight

/**
 * The seaside beacon: its ray turns with time, the lamp shines while the ray faces the viewer and
 * goes dark when it turns away.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BeaconLightTest {

    @Test
    fun lampShinesOnlyWhileTheRayFacesTheViewer() {
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.mainThreadController = controller
        ThreadControllerRegistry.registerController(controller, Thread.currentThread())
        App.glThreadController = controller
        val renderer = HeadlessRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer): Stage = LandscapeStage(renderer)
        })
        renderer.create(1080, 1920)

        val lamp = TextureSprite(null)
        val ray = TextureSprite(null)
        val beacon = BeaconLight(lamp, ray)
        beacon.tick(20)
        assertEquals(1f, lamp.colorTransform[3], 0.01f)

        beacon.setAngle(60f)
        beacon.tick(0)
        assertEquals(.5f, lamp.colorTransform[3], 0.01f)

        beacon.setAngle(180f)
        beacon.tick(0)
        assertEquals(0f, lamp.colorTransform[3], 0.001f)
    }
}
