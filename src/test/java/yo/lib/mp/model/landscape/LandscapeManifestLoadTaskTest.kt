package yo.lib.mp.model.landscape

import android.os.Handler
import android.os.Looper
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
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import stubs.server.StandInServer
import yo.lib.mp.model.options.GeneralSettings
import java.net.InetAddress

/**
 * A landscape's info card: the manifest of a landscape on the landscape server is downloaded to
 * the cache, read, and set on the landscape's info.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LandscapeManifestLoadTaskTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.mainThreadController = controller
        ThreadControllerRegistry.registerController(controller, Thread.currentThread())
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
    fun aServerLandscapesManifestIsDownloadedAndSetOnItsInfo() {
        val id = LandscapeServer.resolvePhotoLandscapeId("640")
        val task = LandscapeManifestLoadTask(id)
        task.start()
        val deadline = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(task.isSuccess)
        assertTrue(task.wasDownloaded)
        val info = LandscapeInfoCollection.get(id)
        assertEquals("Landscape 640", info.manifest.name)
        assertTrue(info.defaultView.hasManifest)
        assertEquals(LandscapeServer.resolveCachePath("640"), info.localPath)
    }
}
