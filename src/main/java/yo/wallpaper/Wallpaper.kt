package yo.wallpaper

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.pm.PackageManager
import android.os.Build
import android.view.SurfaceHolder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.common.Log2
import app.debug.IntentFactory
import app.locale.Localizer
import app.registry.LandscapeRegistry
import app.renderer.GlRenderer
import app.task.SoundManager
import app.wallpaper.ScreenManager
import observable.LandscapeContext
import rs.lib.mp.task.NoopTask
import rs.lib.mp.thread.GlThreadController
import talbera.render.TalbeRaService
import wallpapermodel.WallpaperContext
import yo.app.R
import yo.wallpaper2.WallpaperOptions

/**
 * The live wallpaper: the app's landscape for the home location on the home screen, drawn by the
 * app's GL renderer into the wallpaper surface. The launcher starts it by name
 * (ACTION_CHANGE_LIVE_WALLPAPER); each preview or home screen gets its own [WallpaperEngine].
 */
class Wallpaper : TalbeRaService() {

    override fun onCreateEngine(): Engine = WallpaperEngine()

    /**
     * One wallpaper surface: the renderer and its screens, the preload ([RenderThread]) that waits
     * for the host and the GL surface, opens the landscape and then [start]s, and the controller
     * that follows the options, the location and the visibility.
     */
    inner class WallpaperEngine : GlEngine() {
        /** The location and moment model shown, made on the GL thread by [initialize]. */
        lateinit var glModel: WallpaperContext
        lateinit var landscapeContext: LandscapeContext
            private set
        lateinit var view: ScreenManager
            private set
        lateinit var controller: WallpaperController
            private set
        val soundManager = SoundManager("sound")
        private lateinit var renderer: GlRenderer
        private var renderThread: RenderThread? = null
        /** What the wait screen covers: the preload, until the landscape has opened ([start] finishes it). */
        private val openTask = NoopTask()

        var isDestroyed = false
            private set
        var isPaused = true
            private set
        var isSurfaceCreated = false
            private set
        var isInitialized = false
            private set
        var isStarted = false
            private set

        /** The home-screen page position, 0 (left) to 1 (right). */
        var scrollOffset = 0.5f
            private set

        /** Current weather is kept fresh while the wallpaper shows. */
        val isAutoUpdate: Boolean
            get() = !isPaused

        val glThreadController: GlThreadController
            get() = renderer.threadController

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            Log2.info("Wallpaper.onCreate(), isPreview=$isPreview")
            setEglVersion(2)
            setPreserveContext(true)
            renderer = GlRenderer("wallpaper", glSurfaceView, PixiRendererFactory())
            renderer.onCreated.add { onGlSurfaceCreated() }
            view = ScreenManager(this, renderer)
            controller = WallpaperController(this)
            controller.createRenderer()
            installRenderer(renderer)
            val task = RenderThread(this)
            renderThread = task
            task.start()
        }

        /** Runs on the GL thread each time the renderer has a new surface. */
        private fun onGlSurfaceCreated() {
            if (isDestroyed || isSurfaceCreated) return
            isSurfaceCreated = true
            val task = renderThread ?: return
            openTask.start()
            view.showWaitScreen(openTask)
            task.onGlSurfaceCreated()
        }

        /** Called by the preload once the host's model is loaded. */
        fun onHostReady() {
            Log2.info("Wallpaper.onHostReady(), isPreview=$isPreview")
            controller.updateVolume()
        }

        /** Called by the preload on the GL thread, once both the host and the surface are ready. */
        fun initialize() {
            val model = WallpaperContext()
            glModel = model
            landscapeContext = LandscapeRegistry(renderer, model.momentModel, soundManager)
            isInitialized = true
            WallpaperAutoUpdateTask(this).invoke()
        }

        /** Called by the preload on the GL thread when the landscape has opened. */
        fun start() {
            val landscape = checkNotNull(renderThread?.landscape)
            view.onLandscapeLoaded(landscape)
            controller.afterPreload()
            isStarted = true
            WallpaperDurationTask(this).invoke()
            WallpaperVisibilityTask(this, isPaused).invoke()
            glSurfaceView.requestRender()
            // Posted after the wait screen's done callback that afterPreload posts, so the controller hears the end.
            glThreadController.post { openTask.done() }
        }

        /**
         * The wallpaper shows the current location only with the background location permission;
         * without it, a notification leads to the main screen, which asks for it.
         */
        fun showPermissionNotificationIfNeeded() {
            if (isPreview || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
            val context = this@Wallpaper
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) return
            val manager = context.getSystemService(NotificationManager::class.java)!!
            val title = Localizer.get("Wallpaper")
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT))
            val intent = IntentFactory.createMainIntent(context).setAction("yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION")
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_now_wallpaper_grey600_24dp)
                .setContentTitle(title)
                .setContentText(Localizer.get("Current location"))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()
            manager.notify(NOTIFICATION_ID, notification)
        }

        override fun onOffsetsChanged(xOffset: Float, yOffset: Float, xOffsetStep: Float, yOffsetStep: Float, xPixelOffset: Int, yPixelOffset: Int) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset)
            // With the shift option off, the landscape stays centred.
            val offset = if (WallpaperOptions.shift.isEnabled) xOffset else 0.5f
            if (scrollOffset == offset) return
            scrollOffset = offset
            if (isSurfaceCreated) glThreadController.post(WallpaperScaleTask(this, offset))
        }

        override fun onResumed() {
            isPaused = false
            onVisibilityChange()
            controller.onResume()
        }

        override fun onPaused() {
            isPaused = true
            onVisibilityChange()
            controller.onPause()
        }

        private fun onVisibilityChange() {
            if (!isSurfaceCreated) return
            val paused = isPaused
            glThreadController.post {
                if (!isStarted) return@post
                WallpaperVisibilityTask(this, paused).invoke()
                WallpaperAutoUpdateTask(this).invoke()
            }
        }

        override fun onDestroy() {
            Log2.info("Wallpaper.onDestroy(), isPreview=$isPreview")
            isDestroyed = true
            renderThread?.cancel()
            renderThread = null
            controller.dispose()
            if (isSurfaceCreated) {
                glThreadController.post {
                    if (isInitialized) glModel.dispose()
                    view.destroy()
                }
            } else {
                view.destroy()
            }
            super.onDestroy()
        }
    }

    companion object {
        private const val CHANNEL_ID = "wallpaper"
        private const val NOTIFICATION_ID = 34
    }
}
