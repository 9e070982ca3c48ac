package yo.skyeraser

import android.app.Activity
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
import yo.lib.mp.gl.landscape.core.LandscapeHarness
import yo.skyeraser.PhotoEditorStart.saveNewPhoto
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
        val editor = saveNewPhoto(folder)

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
