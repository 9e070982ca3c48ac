package app.landscape.stage

import android.app.Application
import android.os.Handler
import android.os.Looper
import app.common.App
import app.common.AppContext
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import stubs.gl.HeadlessRenderer

/**
 * The start's ui atlas loads from the raw resources that the density mapper names.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AtlasLoadTaskTest {

    @Test
    fun loadsTheUiAtlasForTheScreensDensity() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.mainThreadController = controller
        ThreadControllerRegistry.registerController(controller, Thread.currentThread())
        App.glThreadController = controller
        val renderer = HeadlessRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer): Stage = Stage(renderer)
        })
        renderer.create(800, 600)

        val task = AtlasLoadTask(renderer)
        task.start()
        val end = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            renderer.renderFrame()
            Thread.sleep(5)
        }
        assertTrue("load failed: ${task.error}", task.isSuccess)
        val atlas = checkNotNull(task.atlas)
        assertNotNull(atlas.findRegion("reserved"))
    }
}
