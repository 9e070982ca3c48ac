package yo.skyeraser

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import app.landscape2.CropFragment
import app.landscape2.HorizonLevelFragment
import app.landscape2.PreviewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServerRule
import yo.app.R
import yo.host.HostStart
import yo.lib.mp.gl.landscape.core.LandscapeHarness
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.skyeraser.PhotoEditorStart.layout
import yo.skyeraser.PhotoEditorStart.openAutomaticSky
import yo.skyeraser.PhotoEditorStart.waitFor
import yo.skyeraser.ui.view.PreviewPhotoView

/**
 * A new photo's sky found automatically, then the sky eraser's "Next": the horizon level step opens, and the level
 * dragged there is the one the landscape saved after the crop step carries.
 */
@RunWith(RobolectricTestRunner::class)
class PhotoAutoSkyLevelHostTest {
    @get:Rule
    val rule = StandInServerRule()

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun theAutomaticSkyGoesOnToTheHorizonLevelThatTheLandscapeKeeps() {
        HostStart.loadHost()
        rule.pointAppAtServer()
        // "Automatically": the sky that the server finds opens in the sky eraser, whose "Next" goes on
        val editor = openAutomaticSky(folder)
        val next = editor.getTopFragment()!!.requireView().findViewById<Button>(R.id.button)
        waitFor { next.text.isNotEmpty() }
        // the main window's landscape stage, on whose thread the preview steps run
        val window = LandscapeHarness()
        next.performClick()

        window.loop { (editor.getTopFragment() as? HorizonLevelFragment)?.view != null }
        val level = editor.getTopFragment() as HorizonLevelFragment
        assertEquals(PreviewFragment.Mode.MODE_HORIZON_LEVEL, level.mode)
        layout(editor.window.decorView)
        val preview = level.requireView().findViewById<PreviewPhotoView>(R.id.preview_view)
        // the progress goes once the preview and the level found from the sky are ready
        window.loop { editor.getProgressView().visibility != View.VISIBLE }
        val before = preview.getHorizonLevel()
        val time = SystemClock.uptimeMillis()
        preview.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 500f, 1400f, 0))
        preview.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 500f, 1500f, 0))
        preview.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 500f, 1500f, 0))
        val set = preview.getHorizonLevel()
        assertNotEquals(before, set)
        level.requireView().findViewById<View>(R.id.bottom_container).findViewById<View>(R.id.button).performClick()

        window.loop { (editor.getTopFragment() as? CropFragment)?.view != null }
        layout(editor.window.decorView)
        editor.getTopFragment()!!.requireView().findViewById<View>(R.id.button).performClick()
        window.loop { editor.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        val landscapeId = shadowOf(editor).resultIntent.dataString!!
        val load = LandscapeManifestLoadTask(landscapeId)
        window.run(load)
        val saved = LandscapeInfoCollection.getOrNull(landscapeId)!!.manifest.defaultView.horizonLevel
        assertEquals((set * editor.getSettings()!!.scale).toInt().toFloat(), saved)
    }
}
