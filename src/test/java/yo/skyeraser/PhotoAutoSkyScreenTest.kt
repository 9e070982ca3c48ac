package yo.skyeraser

import android.app.Activity
import android.view.View
import app.landscape2.EditorFragment
import app.landscape2.EraserChoiceFragment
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
import yo.skyeraser.PhotoEditorStart.openAutomaticSky
import yo.skyeraser.PhotoEditorStart.waitFor

/**
 * A new photo's sky found automatically, opened in the sky eraser, then back to the sky step and "Skip":
 * the landscape is saved and the editor closes with it.
 */
@RunWith(RobolectricTestRunner::class)
class PhotoAutoSkyScreenTest {
    @get:Rule
    val rule = StandInServerRule()

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun theAutomaticSkyLeftBySkipSavesTheLandscape() {
        val editor = openAutomaticSky(folder)
        assertTrue(editor.getTopFragment() is EditorFragment)
        editor.onBackPressed()
        waitFor { editor.getTopFragment() is EraserChoiceFragment && editor.getTopFragment()!!.view != null }
        editor.getTopFragment()!!.requireView().findViewById<View>(R.id.link).performClick()
        waitFor { editor.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertTrue(shadowOf(editor).resultIntent.getBooleanExtra("param_new_landscape", false))
    }
}
