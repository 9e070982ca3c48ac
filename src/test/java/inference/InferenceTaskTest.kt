package inference

import android.os.Handler
import android.os.Looper
import app.common.AppContext
import app.http.HttpClientHolder
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.task.Task
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import stubs.server.StandInServer
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class InferenceTaskTest {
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
        }).addInterceptor { chain ->
            val request = chain.request()
            chain.proceed(request.newBuilder().url(request.url.newBuilder().scheme("http").build()).build())
        }.build()
        GeneralSettings.userRootDomain = server.rootDomain
        YoServer.instantiate("android1", "test")
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun runToEnd(task: Task) {
        task.start()
        val deadline = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            Thread.sleep(5)
        }
    }

    @Test
    fun anEarlierTasksMaskIsFetchedAgainByItsParams() {
        val img = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 40) for (y in 0 until 30) img.setRGB(x, y, if (y < 15) Color(120, 170, 240).rgb else Color(40, 60, 20).rgb)
        val photo = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        val first = SkyMaskInferenceServerTask(photo)
        runToEnd(first)
        val params = first.inferenceTaskStatus!!.taskParams

        val task = InferenceTask(params)
        runToEnd(task)

        assertTrue(task.isSuccess)
        val mask = ImageIO.read(task.result!!.inputStream())
        assertTrue(mask.raster.getSample(20, 5, 0) > 0)
        assertTrue(task.status!!.taskParams.fileId == params.fileId)
    }
}
