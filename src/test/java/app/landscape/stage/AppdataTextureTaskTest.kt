package app.landscape.stage

import android.os.Handler
import android.os.Looper
import app.common.App
import app.common.AppContext
import app.http.HttpClientHolder
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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
import stubs.server.StandInServer
import yo.lib.mp.model.options.GeneralSettings
import java.net.InetAddress

/**
 * A picture of the appdata server downloaded and loaded into a texture.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppdataTextureTaskTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.mainThreadController = controller
        ThreadControllerRegistry.registerController(controller, Thread.currentThread())
        App.glThreadController = controller
        server = StandInServer(0).start()
        HttpClientHolder.client = OkHttpClient.Builder().dns(object : Dns {
            override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress())
        }).build()
        GeneralSettings.userRootDomain = server.rootDomain
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun appdataPictureIsDownloadedIntoATexture() {
        val renderer = HeadlessRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer): Stage = LandscapeStage(renderer)
        })
        renderer.create(1080, 1920)
        val task = AppdataTextureTask(renderer, "landscape/cover/640.jpg", 60000L)
        task.start()
        val end = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            renderer.renderFrame()
            Thread.sleep(5)
        }
        assertTrue("load failed: ${task.error}", task.isSuccess)
        val texture = task.requiredTexture
        assertTrue(texture.width > 0)
        assertEquals(texture, (texture.renderContext as AppdataTextureTask.TextureTaskCopier).create().texture)
    }
}
