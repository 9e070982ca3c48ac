package yo.skyeraser

import android.app.Activity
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServerRule
import yo.app.R
import yo.lib.mp.gl.landscape.core.LandscapeHarness
import yo.skyeraser.PhotoEditorStart.layout
import yo.skyeraser.PhotoEditorStart.openEditor
import yo.skyeraser.PhotoEditorStart.pickPhoto
import yo.skyeraser.PhotoEditorStart.waitFor
import java.io.File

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

    @Test
    fun photoLandscapeIsSavedAndOpens() {
        val editor = openEditor(pickPhoto(folder)).get()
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
