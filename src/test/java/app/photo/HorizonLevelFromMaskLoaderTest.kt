package app.photo

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import app.common.AppContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import photo.PhotoData
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

/** The horizon is the lowest sky row of the mask, in original photo pixels. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HorizonLevelFromMaskLoaderTest {
    @Test
    fun horizonIsTheLowestSkyRow() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.mainThreadController = controller
        ThreadControllerRegistry.registerController(controller, Thread.currentThread())
        val info = LandscapeInfo("#new")
        info.manifest = LandscapeManifest()
        val photoData = PhotoData(info)
        photoData.scale = 2f
        // sky in rows 0..59 of a 100 x 100 mask
        val mask = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        for (y in 0 until 60) for (x in 0 until 100) mask.setPixel(x, y, Color.WHITE)
        photoData.mask = mask

        val task = HorizonLevelFromMaskLoader(photoData)
        task.start()
        val deadline = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }

        assertEquals(118f, info.manifest.defaultView.horizonLevel, 0f)
    }
}
