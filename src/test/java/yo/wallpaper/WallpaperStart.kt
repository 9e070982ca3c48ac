package yo.wallpaper

import android.graphics.PixelFormat
import android.service.wallpaper.WallpaperService
import com.android.internal.view.BaseSurfaceHolder
import org.robolectric.Robolectric
import yo.host.HostStart

/** What the wallpaper tests share: the home in London and an engine started as the system starts it. */
object WallpaperStart {
    /** What the system does on attaching an engine: creates it, gives it a surface and shows it. */
    fun attach(engine: WallpaperService.Engine) {
        val holder = engine.surfaceHolder
        engine.onCreate(holder)
        val callbacks = (holder as BaseSurfaceHolder).callbacks
        callbacks.forEach { it.surfaceCreated(holder) }
        engine.onSurfaceCreated(holder)
        callbacks.forEach { it.surfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920) }
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920)
        engine.onVisibilityChanged(true)
    }

    /** The wallpaper service's engine for the home (London), attached and started; it opens the home's landscape. */
    fun start(): Wallpaper.WallpaperEngine {
        val host = HostStart.loadHost()
        HostStart.homeInLondon(host)
        val service = Robolectric.buildService(Wallpaper::class.java).create().get()
        val engine = service.onCreateEngine() as Wallpaper.WallpaperEngine
        attach(engine)
        HostStart.waitFor(20000) { engine.isStarted }
        return engine
    }
}
