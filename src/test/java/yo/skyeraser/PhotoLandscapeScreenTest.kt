package yo.skyeraser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import app.landscape2.EraserChoiceFragment
import app.landscape2.RotateFragment
import app.landscape3.FileLandscapeRepository
import app.landscape.photo.PhotoLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.StandInServerRule
import yo.app.R
import yo.lib.mp.gl.landscape.core.LandscapeHarness
import yo.skyeraser.activity.SkyEraserActivity
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import javax.imageio.ImageIO

/**
 * A photo picked for a new landscape goes through the editor as the main screen opens it: the
 * rotation step, the sky step skipped, the landscape saved among the author landscapes; the editor's
 * result names it, and it opens as a photo landscape.
 */
@RunWith(RobolectricTestRunner::class)
class PhotoLandscapeScreenTest {
    @get:Rule
    val rule = StandInServerRule()

    @get:Rule
    val folder = TemporaryFolder()

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    /** A gallery photo: a small JPEG behind a content uri. */
    private fun pickPhoto(): Uri {
        val file = folder.newFile("lake.jpg")
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file)
        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        return uri
    }

    private fun openEditor(uri: Uri): ActivityController<SkyEraserActivity> {
        // as MainFragment.openPhotoInSkyEraser opens it
        val intent = Intent(RuntimeEnvironment.getApplication(), SkyEraserActivity::class.java)
            .setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO").setData(uri).putExtra("param_remove_source", false)
        return Robolectric.buildActivity(SkyEraserActivity::class.java, intent).setup()
    }

    @Test
    fun photoLandscapeIsSavedAndOpens() {
        val editor = openEditor(pickPhoto()).get()
        waitFor { editor.getTopFragment() is RotateFragment && editor.getSettings()?.photo != null }
        layout(editor.window.decorView)
        editor.findViewById<View>(R.id.button).performClick()
        waitFor { editor.getTopFragment() is EraserChoiceFragment && editor.getTopFragment()!!.view != null }
        editor.getTopFragment()!!.requireView().findViewById<View>(R.id.link).performClick()
        waitFor { editor.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        val result = shadowOf(editor).resultIntent
        assertTrue(result.getBooleanExtra("param_landscape_updated", false))
        assertTrue(result.getBooleanExtra("param_new_landscape", false))
        val landscapeId = result.dataString!!
        assertTrue(FileLandscapeRepository("author").loadItems().any { it.landscapeId == landscapeId })
        assertTrue(File(landscapeId.removePrefix("file://")).isFile)

        val landscape = LandscapeHarness().openInContainer(landscapeId)
        assertTrue(landscape is PhotoLandscape)
    }
}
