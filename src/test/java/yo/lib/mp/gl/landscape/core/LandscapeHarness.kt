package yo.lib.mp.gl.landscape.core

import android.os.Handler
import android.os.Looper
import app.common.AppContext
import app.registry.LandscapeRegistry
import app.ui.SkinStyles
import app.ui.UiFonts
import font.TextStyle
import app.http.HttpClientHolder
import app.landscape.stage.AtlasLoadTask
import app.landscape.stage.LandscapeStage
import app.task.SoundManager
import observable.LandscapeContext
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.task.Task
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import stubs.gl.HeadlessRenderer
import stubs.server.StandInServer
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.GeneralSettings
import java.net.InetAddress

/**
 * The host that landscape tests share: the main looper as the GL thread, the stand-in renderer
 * with a landscape stage and its shared textures loaded, and the app's landscape registry over a
 * test place or over the place that [placeJson] (a location info) describes.
 */
class LandscapeHarness(placeJson: String? = null) {
    val renderer: HeadlessRenderer
    val momentModel: MomentModel
    val context: LandscapeContext

    /** What failed on the looper out of a task's reach (a coroutine's error handler hands it to the thread). */
    private var uncaught: Throwable? = null

    init {
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> uncaught = e }
        AppContext.application = RuntimeEnvironment.getApplication()
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.mainThreadController = controller
        ThreadControllerRegistry.registerController(controller, Thread.currentThread())
        // Robolectric's media player knows a file's length only when told: every sound lasts a second
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        NativeLandscapeInfos.load()
        renderer = HeadlessRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer): Stage = LandscapeStage(renderer)
        })
        renderer.create(1080, 1920)
        // The host gives the stage its skin (the labels' fonts), loads the shared textures and
        // the ui atlas (the glyphs' texture too) before it opens a landscape.
        val font = TextStyle(UiFonts.primaryFont(), 16)
        renderer.stage.uiManager.applyStyles(object : SkinStyles() {
            override fun defineStyles() {}
        }.also { it.mediumFontStyle = font; it.smallFontStyle = font })
        run(LandscapeStage.stage.landscapeTextures.loadTask)
        val uiAtlas = AtlasLoadTask(renderer)
        run(uiAtlas)
        LandscapeStage.stage.setUiAtlas(checkNotNull(uiAtlas.atlas))
        val location = Location(LocationManager(), "test")
        if (placeJson != null) {
            val info = LocationInfo.parseJsonString(placeJson)
            LocationInfoCollection.put(info)
            location.select(info.id)
            loop { location.info != null }
        }
        momentModel = MomentModel(location, "test")
        // The app's own context, knowing the built-in landscapes.
        context = LandscapeRegistry(renderer, momentModel, SoundManager("sound"))
    }

    /** Lets the main looper and the frames run until [until] holds, 10 s at most. */
    fun loop(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!until() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            renderer.renderFrame()
            uncaught?.let { throw it }
        }
    }

    /** Runs [task] to its end; it must succeed. */
    fun run(task: Task) {
        task.start()
        loop { task.isFinished }
        assertTrue("load failed: ${task.error}", task.isSuccess)
    }

    /** Opens the built-in landscape [id] through its load task, on the stage and attached. */
    fun open(id: String = "com.yowindow.sky"): Landscape {
        val task = BuiltInLandscapeTask(context, id)
        run(task)
        val landscape = task.landscape
        landscape.setSize(1080, 1920)
        renderer.stage.addChild(landscape)
        landscape.attach()
        landscape.updateLayout()
        return landscape
    }

    /**
     * Opens the built-in landscape [id] as the window does: through OpenLandscapeTask into a
     * landscape container on the stage.
     */
    fun openInContainer(id: String): Landscape {
        val container = LandscapeContainer(context)
        container.setSize(1080f, 1920f)
        renderer.stage.addChild(container)
        run(OpenLandscapeTask(container, id))
        container.validate()
        return container.getLandscape()
    }

    companion object {
        /** A harness over Prague with a breeze blowing, the landscapes' files from [server]. */
        fun atServer(server: StandInServer): LandscapeHarness {
            HttpClientHolder.client = OkHttpClient.Builder().dns(object : Dns {
                override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress())
            }).build()
            val harness = LandscapeHarness(
                """{"server":{"id":"gn:3067696","name":"Prague","path":"6255148/3077311/3067696","latitude":"50.09","longitude":"14.42","e_time_zone":"01:00"}}"""
            )
            GeneralSettings.userRootDomain = server.rootDomain
            harness.momentModel.weather.wind.speed.value = 3f
            return harness
        }
    }
}
