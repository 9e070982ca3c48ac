/*
 * Builds a PhotoData with scale 2 and a 100 by 100 mask whose top 60 rows are white. It runs
 * HorizonLevelFromMaskLoader until it finishes and reads the horizon it writes into the manifest's
 * default view.
 */
package app.photo

import yo.host.HostStart
import android.graphics.Bitmap
import android.graphics.Color
import app.common.AppContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import photo.PhotoData
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

/** The horizon is the lowest sky row of the mask, in original photo pixels. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HorizonLevelFromMaskLoaderTest {
    @Test
    fun horizonIsTheLowestSkyRow() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val info = LandscapeInfo("#new")
        info.manifest = LandscapeManifest()
        val photoData = PhotoData(info)
        photoData.scale = 2f
        // sky in rows 0..59 of a 100 x 100 mask
        val mask = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        // Rows 60 to 99 keep the new bitmap's zero, fully transparent pixels.
        for (y in 0 until 60) for (x in 0 until 100) mask.setPixel(x, y, Color.WHITE)
        photoData.mask = mask

        val task = HorizonLevelFromMaskLoader(photoData)
        task.start()
        HostStart.idleUntil { task.isFinished }

        // The lowest white row is 59, and 59 times the scale of 2 gives 118.
        assertEquals(118f, info.manifest.defaultView.horizonLevel, 0f)
    }
}
