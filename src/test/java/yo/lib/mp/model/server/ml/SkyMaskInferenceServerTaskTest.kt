package yo.lib.mp.model.server.ml

import yo.host.HostStart
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StandInServerRule
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * The sky of a photo found by the sky-mask service: the photo is uploaded, the service answers
 * that it works on it, and the mask is fetched once the wait is over.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SkyMaskInferenceServerTaskTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun theMaskOfAPhotoComesBackAfterTheServerHasWorkedOnIt() {
        // blue sky over dark ground
        val img = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 40) for (y in 0 until 30) img.setRGB(x, y, if (y < 15) Color(120, 170, 240).rgb else Color(40, 60, 20).rgb)
        val photo = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()

        val task = SkyMaskInferenceServerTask(photo)
        task.start()
        HostStart.idle(10000, 5) { task.isFinished }
        assertTrue(task.isSuccess)
        val mask = ImageIO.read(task.mask!!.inputStream())
        assertTrue(mask.raster.getSample(20, 5, 0) > 0)
        assertTrue(mask.raster.getSample(20, 25, 0) == 0)
    }
}
