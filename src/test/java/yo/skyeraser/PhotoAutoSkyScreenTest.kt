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
import yo.skyeraser.PhotoEditorStart.layout
import yo.skyeraser.PhotoEditorStart.openEditor
import yo.skyeraser.PhotoEditorStart.pickPhoto
import yo.skyeraser.PhotoEditorStart.waitFor
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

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
        val uri = pickPhoto(folder)
        // a photo with a sky: its upper half light blue
        val photo = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        photo.createGraphics().apply { color = Color(150, 190, 240); fillRect(0, 0, 64, 24) }
        ImageIO.write(photo, "jpg", File(folder.root, "lake.jpg"))
        val editor = openEditor(uri).get()
        waitFor { editor.getSettings()?.photo != null }
        layout(editor.window.decorView)
        editor.findViewById<View>(R.id.button).performClick()
        waitFor { editor.getTopFragment() is EraserChoiceFragment && editor.getTopFragment()!!.view != null }
        // "Automatically" (the first variant): the sky that the server finds opens in the sky eraser
        editor.getTopFragment()!!.requireView().findViewById<View>(R.id.button).performClick()
        waitFor { editor.getTopFragment() is EditorFragment && editor.getTopFragment()!!.view != null }
        assertTrue(editor.getTopFragment() is EditorFragment)
        editor.onBackPressed()
        waitFor { editor.getTopFragment() is EraserChoiceFragment && editor.getTopFragment()!!.view != null }
        editor.getTopFragment()!!.requireView().findViewById<View>(R.id.link).performClick()
        waitFor { editor.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertTrue(shadowOf(editor).resultIntent.getBooleanExtra("param_new_landscape", false))
    }
}
