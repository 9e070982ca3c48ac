package inference

import yo.host.HostStart
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.task.Task
import stubs.server.StandInServerRule
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class InferenceTaskTest {
    @get:Rule
    val rule = StandInServerRule()

    private fun runToEnd(task: Task) {
        task.start()
        HostStart.idle(10000, 5) { task.isFinished }
    }

    @Test
    fun anEarlierTasksMaskIsFetchedAgainByItsParams() {
        val img = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)
        // Builds a 40 × 30 image whose top 15 rows are light blue and whose lower 15 rows are
        // dark, then encodes it as PNG bytes.
        for (x in 0 until 40) for (y in 0 until 30) img.setRGB(x, y, if (y < 15) Color(120, 170, 240).rgb else Color(40, 60, 20).rgb)
        val photo = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        val first = SkyMaskInferenceServerTask(photo)
        runToEnd(first)
        // Only the status's taskParams carry over; the photo itself is not passed to the second
        // task.
        val params = first.inferenceTaskStatus!!.taskParams

        val task = InferenceTask(params)
        runToEnd(task)

        assertTrue(task.isSuccess)
        val mask = ImageIO.read(task.result!!.inputStream())
        // Pixel (20, 5) lies in the blue top half (y < 15), and its first band must be above zero
        // in the mask.
        assertTrue(mask.raster.getSample(20, 5, 0) > 0)
        // The second task's status is expected to name the same fileId as the first.
        assertTrue(task.status!!.taskParams.fileId == params.fileId)
    }
}
